/*
 * Turns Cyrillic-script names into lower-case Latin strings in one of two ways: fixed ICU rule
 * sets chosen by the target domain's transliteration scheme, or an HMM dictionary decoder for
 * tokens judged not to be Russian. The constructor checks the domain pair and builds one
 * rule-based transliterator that is kept for the life of the instance. A full name goes through
 * translate, which first checks full-name overrides, then tokenizes the string and sends each
 * token through translateToken twice, under two different language-of-origin assumptions. That
 * routing method picks either HMM decoding or token overrides followed by the ICU path, and
 * translate then merges, filters and caps the two candidate lists.
 */
package com.dorrolia.rnt.internal;

import com.dorrolia.rlp.names.hmm.operations.DictDecode;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rnt.BasicTranslator;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.rnt.OrthographyCompletionResult;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationPair;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.shaded.com.ibm.icu.text.Transliterator;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class RusEngTranslator extends BasicTranslator {

    /**
     * Rule-based transliterator picked once in the constructor from the target scheme;
     * translateTokenICUScheme is its only reader, so every ICU-path token of this instance uses
     * the same scheme.
     */
    private final Transliterator transliterator;

    /**
     * Shared holder whose lmClassifier decides the origin of tokens with unknown language and
     * whose operator runs HMM dictionary decoding; it is fetched before any validation, so it
     * exists even when the constructor then throws.
     */
    private final RusEngSingleton singleton;

    /**
     * Validates the pair and builds the transliterator; both failure cases throw an unchecked
     * RuntimeException, so callers get no partially built translator.
     */
    public RusEngTranslator(TextDomain fromDomain, TextDomain toDomain, List<Class<?>> supportedOptions) {
        super(fromDomain, toDomain, supportedOptions);

        // Taken first so the field is assigned on every path that returns normally; the final
        // transliterator field is assigned in each accepted branch, and every other branch throws.
        singleton = RusEngSingleton.getInstance();

        // The third argument is null, so the lookup matches only on the two domains, assuming
        // TranslationPair equality treats that slot the way the supported list was built.
        TranslationPair tp = new TranslationPair(fromDomain, toDomain, null);
        // Rejects any domain pair the factory does not list, before any rule set is compiled, so
        // an unsupported pair never registers a transliterator.
        if (!BasicTranslatorFactory.getListOfSupportedTranslationPairs().contains(tp)) {
            throw new RuntimeException("Unsupported translation pair: " + fromDomain + " -> " + toDomain);
        }
        // Dispatch on the target scheme only: IC, BGN and UND_BGN, and ISO9_1995 are accepted, and
        // BGN and UND_BGN share one rule set, differing only in the extra normalization done later
        // in translateTokenICUScheme.
        if (toDomain.getTransliterationScheme() == TransliterationScheme.IC) {
            // Each branch compiles its rules and registers them under a fixed ID, so building a
            // second translator with the same scheme registers again under that same ID.
            transliterator = createICTransliteratorInstances();
        } else if (toDomain.getTransliterationScheme() == TransliterationScheme.BGN
                || toDomain.getTransliterationScheme() == TransliterationScheme.UND_BGN) {
            // UND_BGN shares these rules; its output is additionally passed through
            // NameStringNormalizer after transliteration.
            transliterator = createBGNTransliteratorInstances();
        } else if (toDomain.getTransliterationScheme() == TransliterationScheme.ISO9_1995) {
            // The ISO-9 rule table is the only one that also maps many code points beyond the
            // basic set handled by the IC and BGN tables.
            transliterator = createISO91995TransliteratorInstances();
        } else {
            // Reached when the pair is listed as supported but its scheme has no rule set here, so
            // listing a pair in the factory is not enough to make it work.
            throw new RuntimeException("Translation pair not implemented: " + fromDomain + " -> " + toDomain);
        }
    }

    /**
     * Creates transliterator instances for IC scheme
     *
     * @return the registered IC transliterator
     */
    public Transliterator createICTransliteratorInstances() {
        // ICU forward rules, one per line as "source > target;". ICU tries rules in listed order
        // and uses the first match, so each multi-character source is listed before the
        // single-character rule for its first letter, and rules starting with ^ fire only at the
        // start of the text. Several sources map to an empty target and are dropped. Capitalised
        // targets such as "Ye" or "Shch" lose their case anyway, because translateTokenICUScheme
        // lower-cases the whole result.
        String ruleStatement = "\u0410\u0451 > Aye;\n"
                + "\u0410\u0435\u0308 > Aye;\n"
                + "\u0430\u0451 > aye;\n"
                + "\u0430\u0435\u0308 > aye;\n"
                + "\u0410\u0435 > Aye;\n"
                + "\u0430\u0435 > aye;\n"
                + "\u0410 > A;\n"
                + "\u0430 > a;\n"
                + "\u0411 > B;\n"
                + "\u0431 > b;\n"
                + "\u0412 > V;\n"
                + "\u0432 > v;\n"
                + "\u0413 > G;\n"
                + "\u0433 > g;\n"
                + "\u0414 > D;\n"
                + "\u0434 > d;\n"
                + "\u0423\u0451 > Uye;\n"
                + "\u0423\u0435\u0308 > Uye;\n"
                + "\u0443\u0451 > uye;\n"
                + "\u0443\u0435\u0308 > uye;\n"
                + "\u0423\u0435 > Uye;\n"
                + "\u0443\u0435 > uye;\n"
                + "\u0401\u0451 > Eye;\n"
                + "\u0415\u0308\u0435\u0308 > Eye;\n"
                + "\u0451\u0451 > eye;\n"
                + "\u0435\u0308\u0435\u0308 > eye;\n"
                + "\u0401\u0435 > Eye;\n"
                + "\u0415\u0308\u0435 > Eye;\n"
                + "\u0451\u0435 > eye;\n"
                + "\u0435\u0308\u0435 > eye;\n"
                + "\u0415\u0451 > Eye;\n"
                + "\u0415\u0435\u0308 > Eye;\n"
                + "\u0435\u0451 > eye;\n"
                + "\u0435\u0435\u0308 > eye;\n"
                + "\u0415\u0435 > Eye;\n"
                + "\u0435\u0435 > eye;\n"
                + "^\u0401 > Ye;\n"
                + "^\u0415\u0308 > Ye;\n"
                + "^\u0451 > ye;\n"
                + "^\u0435\u0308 > ye;\n"
                + "\u0401 > E;\n"
                + "\u0415\u0308 > E;\n"
                + "\u0451 > e;\n"
                + "\u0435\u0308 > e;\n"
                + "^\u0415 > Ye;\n"
                + "^\u0435 > ye;\n"
                + "\u0415 > E;\n"
                + "\u0435 > e;\n"
                + "\u0416 > Zh;\n"
                + "\u0436 > zh;\n"
                + "\u0417 > Z;\n"
                + "\u0437 > z;\n"
                + "\u0419\u0451 > Yye;\n"
                + "\u0418\u0306\u0435\u0308 > Yye;\n"
                + "\u0439\u0451 > yye;\n"
                + "\u0438\u0306\u0435\u0308 > yye;\n"
                + "\u0419\u0435 > Yye;\n"
                + "\u0418\u0306\u0435 > Yye;\n"
                + "\u0439\u0435 > yye;\n"
                + "\u0438\u0306\u0435 > yye;\n"
                + "\u0419 > Y;\n"
                + "\u0418\u0306 > Y;\n"
                + "\u0439 > y;\n"
                + "\u0438\u0306 > y;\n"
                + "\u0418\u0451 > Iye;\n"
                + "\u0418\u0435\u0308 > Iye;\n"
                + "\u0438\u0451 > iye;\n"
                + "\u0438\u0435\u0308 > iye;\n"
                + "\u0418\u0435 > Iye;\n"
                + "\u0438\u0435 > iye;\n"
                + "\u0418 > I;\n"
                + "\u0438 > i;\n"
                + "\u041a > K;\n"
                + "\u043a > k;\n"
                + "\u041b > L;\n"
                + "\u043b > l;\n"
                + "\u041c > M;\n"
                + "\u043c > m;\n"
                + "\u041d > N;\n"
                + "\u043d > n;\n"
                + "\u041e\u0451 > Oye;\n"
                + "\u041e\u0435\u0308 > Oye;\n"
                + "\u043e\u0451 > oye;\n"
                + "\u043e\u0435\u0308 > oye;\n"
                + "\u041e\u0435 > Oye;\n"
                + "\u043e\u0435 > oye;\n"
                + "\u041e > O;\n"
                + "\u043e > o;\n"
                + "\u041f > P;\n"
                + "\u043f > p;\n"
                + "\u0420 > R;\n"
                + "\u0440 > r;\n"
                + "\u0421 > S;\n"
                + "\u0441 > s;\n"
                + "\u0422 > T;\n"
                + "\u0442 > t;\n"
                + "\u0423 > U;\n"
                + "\u0443 > u;\n"
                + "\u0424 > F;\n"
                + "\u0444 > f;\n"
                + "\u0425 > Kh;\n"
                + "\u0445 > kh;\n"
                + "\u0426 > Ts;\n"
                + "\u0446 > ts;\n"
                + "\u0427 > Ch;\n"
                + "\u0447 > ch;\n"
                + "\u0428 > Sh;\n"
                + "\u0448 > sh;\n"
                + "\u0429 > Shch;\n"
                + "\u0449 > shch;\n"
                + "\u042a\u0451 > ye;\n"
                + "\u042a\u0435\u0308 > ye;\n"
                + "\u044a\u0451 > ye;\n"
                + "\u044a\u0435\u0308 > ye;\n"
                + "\u042a\u0435 > ye;\n"
                + "\u044a\u0435 > ye;\n"
                + "\u042a > ;\n"
                + "\u044a > ;\n"
                + "\u042b\u0451 > Yye;\n"
                + "\u042b\u0435\u0308 > Yye;\n"
                + "\u044b\u0451 > yye;\n"
                + "\u044b\u0435\u0308 > yye;\n"
                + "\u042b\u0435 > Yye;\n"
                + "\u044b\u0435 > yye;\n"
                + "\u042b > Y;\n"
                + "\u044b > y;\n"
                + "\u042c\u0451 > ye;\n"
                + "\u042c\u0435\u0308 > ye;\n"
                + "\u044c\u0451 > ye;\n"
                + "\u044c\u0435\u0308 > ye;\n"
                + "\u042c\u0435 > ye;\n"
                + "\u044c\u0435 > ye;\n"
                + "\u042c > ;\n"
                + "\u044c > ;\n"
                + "\u042d\u0451 > Eye;\n"
                + "\u042d\u0435\u0308 > Eye;\n"
                + "\u044d\u0451 > eye;\n"
                + "\u044d\u0435\u0308 > eye;\n"
                + "\u042d\u0435 > Eye;\n"
                + "\u044d\u0435 > eye;\n"
                + "\u042d > E;\n"
                + "\u044d > e;\n"
                + "\u042e\u0451 > Yuye;\n"
                + "\u042e\u0435\u0308 > Yuye;\n"
                + "\u044e\u0451 > yuye;\n"
                + "\u044e\u0435\u0308 > yuye;\n"
                + "\u042e\u0435 > Yuye;\n"
                + "\u044e\u0435 > yuye;\n"
                + "\u042e > Yu;\n"
                + "\u044e > yu;\n"
                + "\u042f\u0451 > Yaye;\n"
                + "\u042f\u0435\u0308 > Yaye;\n"
                + "\u044f\u0451 > yaye;\n"
                + "\u044f\u0435\u0308 > yaye;\n"
                + "\u042f\u0435 > Yaye;\n"
                + "\u044f\u0435 > yaye;\n"
                + "\u042f > Ya;\n"
                + "\u044f > ya;";
        // Compiles and registers the rule text in ICU's process-wide registry, then fetches it
        // back by the same ID; a syntax error in the rule text would surface here, during
        // construction.
        registerTransliteratorInstance("Russian-LatinIC", ruleStatement);
        // Looked up by ID rather than returning the compiled object, so the returned instance is
        // whatever the registry holds for this ID at this moment.
        Transliterator trans = Transliterator.getInstance("Russian-LatinIC");
        return trans;
    }

    /**
     * Creates transliterator instances for BGN scheme
     *
     * @return the registered BGN transliterator
     */
    public Transliterator createBGNTransliteratorInstances() {
        String ruleStatement = "\u0410\u0451 > Ay\u00eb;\n"
                + "\u0410\u0435\u0308 > Aye\u0308;\n"
                + "\u0430\u0451 > ay\u00eb;\n"
                + "\u0430\u0435\u0308 > aye\u0308;\n"
                + "\u0410\u0435 > Aye;\n"
                + "\u0430\u0435 > aye;\n"
                + "\u0410 > A;\n"
                + "\u0430 > a;\n"
                + "\u0411 > B;\n"
                + "\u0431 > b;\n"
                + "\u0412 > V;\n"
                + "\u0432 > v;\n"
                + "\u0413 > G;\n"
                + "\u0433 > g;\n"
                + "\u0414 > D;\n"
                + "\u0434 > d;\n"
                + "\u0401\u0451 > \u00cby\u00eb;\n"
                + "\u0415\u0308\u0435\u0308 > E\u0308ye\u0308;\n"
                + "\u0451\u0451 > \u00eby\u00eb;\n"
                + "\u0435\u0308\u0435\u0308 > e\u0308ye\u0308;\n"
                + "\u0401\u0435 > \u00cbye;\n"
                + "\u0415\u0308\u0435 > E\u0308ye;\n"
                + "\u0451\u0435 > \u00ebye;\n"
                + "\u0435\u0308\u0435 > e\u0308ye;\n"
                + "\u0415\u0451 > Ey\u00eb;\n"
                + "\u0415\u0435\u0308 > Eye\u0308;\n"
                + "\u0435\u0451 > ey\u00eb;\n"
                + "\u0435\u0435\u0308 > eye\u0308;\n"
                + "\u0415\u0435 > Eye;\n"
                + "\u0435\u0435 > eye;\n"
                + "^\u0401 > Y\u00eb;\n"
                + "^\u0415\u0308 > Ye\u0308;\n"
                + "^\u0451 > y\u00eb;\n"
                + "^\u0435\u0308 > ye\u0308;\n"
                + "\u0401 > \u00cb;\n"
                + "\u0415\u0308 > E\u0308;\n"
                + "\u0451 > \u00eb;\n"
                + "\u0435\u0308 > e\u0308;\n"
                + "^\u0415 > Ye;\n"
                + "^\u0435 > ye;\n"
                + "\u0415 > E;\n"
                + "\u0435 > e;\n"
                + "\u0423\u0451 > Uy\u00eb;\n"
                + "\u0423\u0435\u0308 > Uye\u0308;\n"
                + "\u0443\u0451 > uy\u00eb;\n"
                + "\u0443\u0435\u0308 > uye\u0308;\n"
                + "\u0423\u0435 > Uye;\n"
                + "\u0443\u0435 > uye;\n"
                + "\u0416 > Zh;\n"
                + "\u0436 > zh;\n"
                + "\u0417 > Z;\n"
                + "\u0437 > z;\n"
                + "\u0419\u0451 > Yy\u00eb;\n"
                + "\u0418\u0306\u0435\u0308 > Yye\u0308;\n"
                + "\u0439\u0451 > yy\u00eb;\n"
                + "\u0438\u0306\u0435\u0308 > yye\u0308;\n"
                + "\u0419\u0435 > Yye;\n"
                + "\u0418\u0306\u0435 > Yye;\n"
                + "\u0439\u0435 > yye;\n"
                + "\u0438\u0306\u0435 > yye;\n"
                + "\u0419 > Y;\n"
                + "\u0418\u0306 > Y;\n"
                + "\u0439 > y;\n"
                + "\u0438\u0306 > y;\n"
                + "\u0418\u0451 > Iy\u00eb;\n"
                + "\u0418\u0435\u0308 > Iye\u0308;\n"
                + "\u0438\u0451 > iy\u00eb;\n"
                + "\u0438\u0435\u0308 > iye\u0308;\n"
                + "\u0418\u0435 > Iye;\n"
                + "\u0438\u0435 > iye;\n"
                + "\u0418 > I;\n"
                + "\u0438 > i;\n"
                + "\u041a > K;\n"
                + "\u043a > k;\n"
                + "\u041b > L;\n"
                + "\u043b > l;\n"
                + "\u041c > M;\n"
                + "\u043c > m;\n"
                + "\u041d > N;\n"
                + "\u043d > n;\n"
                + "\u041e\u0451 > Oy\u00eb;\n"
                + "\u041e\u0435\u0308 > Oye\u0308;\n"
                + "\u043e\u0451 > oy\u00eb;\n"
                + "\u043e\u0435\u0308 > oye\u0308;\n"
                + "\u041e\u0435 > Oye;\n"
                + "\u043e\u0435 > oye;\n"
                + "\u041e > O;\n"
                + "\u043e > o;\n"
                + "\u041f > P;\n"
                + "\u043f > p;\n"
                + "\u0420 > R;\n"
                + "\u0440 > r;\n"
                + "\u0421 > S;\n"
                + "\u0441 > s;\n"
                + "\u0422 > T;\n"
                + "\u0442 > t;\n"
                + "\u0423 > U;\n"
                + "\u0443 > u;\n"
                + "\u0424 > F;\n"
                + "\u0444 > f;\n"
                + "\u0425 > Kh;\n"
                + "\u0445 > kh;\n"
                + "\u0426 > Ts;\n"
                + "\u0446 > ts;\n"
                + "\u0427 > Ch;\n"
                + "\u0447 > ch;\n"
                + "\u0428 > Sh;\n"
                + "\u0448 > sh;\n"
                + "\u0429 > Shch;\n"
                + "\u0449 > shch;\n"
                + "\u042a\u0451 > \u2033y\u00eb;\n"
                + "\u042a\u0435\u0308 > \u2033ye\u0308;\n"
                + "\u044a\u0451 > \u2033y\u00eb;\n"
                + "\u044a\u0435\u0308 > \u2033ye\u0308;\n"
                + "\u042a\u0435 > \u2033ye;\n"
                + "\u044a\u0435 > \u2033ye;\n"
                + "\u042a > \u2033;\n"
                + "\u044a > \u2033;\n"
                + "\u042b\u0451 > Yy\u00eb;\n"
                + "\u042b\u0435\u0308 > Yye\u0308;\n"
                + "\u044b\u0451 > yy\u00eb;\n"
                + "\u044b\u0435\u0308 > yye\u0308;\n"
                + "\u042b\u0435 > Yye;\n"
                + "\u044b\u0435 > yye;\n"
                + "\u042b > Y;\n"
                + "\u044b > y;\n"
                + "\u042c\u0451 > \u02b9y\u00eb;\n"
                + "\u042c\u0435\u0308 > \u02b9ye\u0308;\n"
                + "\u044c\u0451 > \u02b9y\u00eb;\n"
                + "\u044c\u0435\u0308 > \u02b9ye\u0308;\n"
                + "\u042c\u0435 > \u02b9ye;\n"
                + "\u044c\u0435 > \u02b9ye;\n"
                + "\u042c > \u02b9;\n"
                + "\u044c > \u02b9;\n"
                + "\u042d\u0451 > Ey\u00eb;\n"
                + "\u042d\u0435\u0308 > Eye\u0308;\n"
                + "\u044d\u0451 > ey\u00eb;\n"
                + "\u044d\u0435\u0308 > eye\u0308;\n"
                + "\u042d\u0435 > Eye;\n"
                + "\u044d\u0435 > eye;\n"
                + "\u042d > E;\n"
                + "\u044d > e;\n"
                + "\u042e\u0451 > Yuy\u00eb;\n"
                + "\u042e\u0435\u0308 > Yuye\u0308;\n"
                + "\u044e\u0451 > yuy\u00eb;\n"
                + "\u044e\u0435\u0308 > yuye\u0308;\n"
                + "\u042e\u0435 > Yuye;\n"
                + "\u044e\u0435 > yuye;\n"
                + "\u042e > Yu;\n"
                + "\u044e > yu;\n"
                + "\u042f\u0451 > Yay\u00eb;\n"
                + "\u042f\u0435\u0308 > Yaye\u0308;\n"
                + "\u044f\u0451 > yay\u00eb;\n"
                + "\u044f\u0435\u0308 > yaye\u0308;\n"
                + "\u042f\u0435 > Yaye;\n"
                + "\u044f\u0435 > yaye;\n"
                + "\u042f > Ya;\n"
                + "\u044f > ya;";
        // Registered under its own ID, so the IC, BGN and ISO-9 rule sets can coexist in the
        // registry.
        registerTransliteratorInstance("Russian-LatinBGN", ruleStatement);
        Transliterator trans = Transliterator.getInstance("Russian-LatinBGN");
        return trans;
    }

    /**
     * Creates transliterator instances for ISO-9 1995 scheme
     *
     * @return the registered ISO-9 1995 transliterator
     */
    public Transliterator createISO91995TransliteratorInstances() {
        String ruleStatement = "\u0410\u0301 > \u00c1;\n"
                + "\u0430\u0301 > \u00e1;\n"
                + "\u0410\u0304 > \u0100;\n"
                + "\u0430\u0304 > \u0101;\n"
                + "\u0410\u030a > \u00c5;\n"
                + "\u0430\u030a > \u00e5;\n"
                + "\u0410 > A;\n"
                + "\u0430 > a;\n"
                + "\u0411 > B;\n"
                + "\u0431 > b;\n"
                + "\u0412 > V;\n"
                + "\u0432 > v;\n"
                + "\u0413 > G;\n"
                + "\u0433 > g;\n"
                + "\u0414 > D;\n"
                + "\u0434 > d;\n"
                + "\u0415 > E;\n"
                + "\u0435 > e;\n"
                + "\u0416 > \u017d;\n"
                + "\u0436 > \u017e;\n"
                + "\u0417 > Z;\n"
                + "\u0437 > z;\n"
                + "\u0418\u0301 > \u00cd;\n"
                + "\u0438\u0301 > \u00ed;\n"
                + "\u0418 > I;\n"
                + "\u0438 > i;\n"
                + "\u0419 > J;\n"
                + "\u0439 > j;\n"
                + "\u041a\u0328 > K\u0300;\n"
                + "\u043a\u0328 > k\u0300;\n"
                + "\u041a > K;\n"
                + "\u043a > k;\n"
                + "\u041b > L;\n"
                + "\u043b > l;\n"
                + "\u041c > M;\n"
                + "\u043c > m;\n"
                + "\u041d\u0304 > N\u0304;\n"
                + "\u043d\u0304 > n\u0304;\n"
                + "\u041d > N;\n"
                + "\u043d > n;\n"
                + "\u043e\u0304\u0308 > \u1ecd\u0308;\n"
                + "\u041e\u0301 > \u00d3;\n"
                + "\u043e\u0301 > \u00f3;\n"
                + "\u041e\u0304 > \u014c;\n"
                + "\u043e\u0304 > \u014d;\n"
                + "\u041e > O;\n"
                + "\u043e > o;\n"
                + "\u041f > P;\n"
                + "\u043f > p;\n"
                + "\u0420 > R;\n"
                + "\u0440 > r;\n"
                + "\u0421\u0300 > S\u0300;\n"
                + "\u0441\u0300 > s\u0300;\n"
                + "\u0421 > S;\n"
                + "\u0441 > s;\n"
                + "\u0422\u030c > \u0164;\n"
                + "\u0442\u030c > \u0165;\n"
                + "\u0422 > T;\n"
                + "\u0442 > t;\n"
                + "\u0423\u0301 > \u00da;\n"
                + "\u0443\u0301 > \u00fa;\n"
                + "\u0423 > U;\n"
                + "\u0443 > u;\n"
                + "\u0424 > F;\n"
                + "\u0444 > f;\n"
                + "\u0425 > H;\n"
                + "\u0445 > h;\n"
                + "\u0426 > C;\n"
                + "\u0446 > c;\n"
                + "\u0427\u0300 > C\u0300;\n"
                + "\u0447\u0300 > c\u0300;\n"
                + "\u0427 > \u010c;\n"
                + "\u0447 > \u010d;\n"
                + "\u0428 > \u0160;\n"
                + "\u0448 > \u0161;\n"
                + "\u0429 > \u015c;\n"
                + "\u0449 > \u015d;\n"
                + "\u042a > \u02ba;\n"
                + "\u044a > \u02ba;\n"
                + "\u042b\u0304 > \u0232;\n"
                + "\u044b\u0304 > \u0233;\n"
                + "\u042b > Y;\n"
                + "\u044b > y;\n"
                + "\u042c > \u02b9;\n"
                + "\u044c > \u02b9;\n"
                + "\u042d > \u00c8;\n"
                + "\u044d > \u00e8;\n"
                + "\u042e\u0304 > \u00db\u0304;\n"
                + "\u044e\u0304 > \u00fb\u0304;\n"
                + "\u042e > \u00db;\n"
                + "\u044e > \u00fb;\n"
                + "\u042f > \u00c2;\n"
                + "\u044f > \u00e2;\n"
                + "\u0401 > \u00cb;\n"
                + "\u0451 > \u00eb;\n"
                + "\u0402 > \u0110;\n"
                + "\u0452 > \u0111;\n"
                + "\u0403 > \u01f4;\n"
                + "\u0453 > \u01f5;\n"
                + "\u0404 > \u00ca;\n"
                + "\u0454 > \u00ea;\n"
                + "\u0405 > \u1e90;\n"
                + "\u0455 > \u1e91;\n"
                + "\u0406\u0304 > \u01cf;\n"
                + "\u0456\u0304 > \u01d0;\n"
                + "\u0406 > \u00cc;\n"
                + "\u0456 > \u00ec;\n"
                + "\u0407 > \u00cf;\n"
                + "\u0457 > \u00ef;\n"
                + "\u0408\u0335 > J\u0301;\n"
                + "\u0458\u0335 > j\u0301;\n"
                + "\u0408 > J\u030c;\n"
                + "\u0458 > \u01f0;\n"
                + "\u0409 > L\u0302;\n"
                + "\u0459 > l\u0302;\n"
                + "\u040a > N\u0302;\n"
                + "\u045a > n\u0302;\n"
                + "\u040b > \u0106;\n"
                + "\u045b > \u0107;\n"
                + "\u040c > \u1e30;\n"
                + "\u045c > \u1e31;\n"
                + "\u040e > \u016c;\n"
                + "\u045e > \u016d;\n"
                + "\u040f > D\u0302;\n"
                + "\u045f > d\u0302;\n"
                + "\u0462 > \u011a;\n"
                + "\u0463 > \u011b;\n"
                + "\u046a > \u01cd;\n"
                + "\u046b > \u01ce;\n"
                + "\u0472 > F\u0300;\n"
                + "\u0473 > f\u0300;\n"
                + "\u0474 > \u1ef2;\n"
                + "\u0475 > \u1ef3;\n"
                + "\u0490 > G\u0300;\n"
                + "\u0491 > g\u0300;\n"
                + "\u0492 > \u0120;\n"
                + "\u0493 > \u0121;\n"
                + "\u0494 > \u011e;\n"
                + "\u0495 > \u011f;\n"
                + "\u0496 > \u017d\u0327;\n"
                + "\u0497 > \u017e\u0327;\n"
                + "\u049a > \u0136;\n"
                + "\u049b > \u0137;\n"
                + "\u049c > K\u0302;\n"
                + "\u049d > k\u0302;\n"
                + "\u049e > K\u0304;\n"
                + "\u049f > k\u0304;\n"
                + "\u04a0 > \u01e8;\n"
                + "\u04a1 > \u01e9;\n"
                + "\u04a2 > \u0145;\n"
                + "\u04a3 > \u0146;\n"
                + "\u04a4 > \u1e44;\n"
                + "\u04a5 > \u1e45;\n"
                + "\u04a6 > \u1e54;\n"
                + "\u04a7 > \u1e55;\n"
                + "\u04a8 > \u00d2;\n"
                + "\u04a9 > \u00f2;\n"
                + "\u04aa > \u015e;\n"
                + "\u04ab > \u015f;\n"
                + "\u04ac > \u0162;\n"
                + "\u04ad > \u0163;\n"
                + "\u04ae > \u00d9;\n"
                + "\u04af > \u00f9;\n"
                + "\u04b0 > U\u0307;\n"
                + "\u04b1 > u\u0307;\n"
                + "\u04b2 > \u1e28;\n"
                + "\u04b3 > \u1e29;\n"
                + "\u04b4 > C\u0304;\n"
                + "\u04b5 > c\u0304;\n"
                + "\u04b6 > \u00c7;\n"
                + "\u04b7 > \u00e7;\n"
                + "\u04b8 > \u0108;\n"
                + "\u04b9 > \u0109;\n"
                + "\u04ba > \u1e24;\n"
                + "\u04bb > \u1e25;\n"
                + "\u04bc > C\u0306;\n"
                + "\u04bd > c\u0306;\n"
                + "\u04be > C\u0328\u0306;\n"
                + "\u04bf > c\u0328\u0306;\n"
                + "\u04c1 > Z\u0306;\n"
                + "\u04c2 > z\u0306;\n"
                + "\u04c3 > \u1e32;\n"
                + "\u04c4 > \u1e33;\n"
                + "\u04c7 > \u0147;\n"
                + "\u04c8 > \u0148;\n"
                + "\u04c9 > \u1e46;\n"
                + "\u04ca > \u1e47;\n"
                + "\u04cb > C\u0323;\n"
                + "\u04cc > c\u0323;\n"
                + "\u04c0 > \u2021;\n"
                + "\u04d0 > \u0102;\n"
                + "\u04d1 > \u0103;\n"
                + "\u04d2\u0304 > \u1ea0\u0308;\n"
                + "\u04d3\u0304 > \u1ea1\u0308;\n"
                + "\u04d2 > \u00c4;\n"
                + "\u04d3 > \u00e4;\n"
                + "\u04d4 > \u00c6;\n"
                + "\u04d5 > \u00e6;\n"
                + "\u04d6 > \u0114;\n"
                + "\u04d7 > \u0115;\n"
                + "\u04d8 > A\u030b;\n"
                + "\u04d9 > a\u030b;\n"
                + "\u04da > \u00c0;\n"
                + "\u04db > \u00e0;\n"
                + "\u04dc > Z\u0304;\n"
                + "\u04dd > z\u0304;\n"
                + "\u04de > Z\u0308;\n"
                + "\u04df > z\u0308;\n"
                + "\u04e0 > \u0179;\n"
                + "\u04e1 > \u017a;\n"
                + "\u04e2 > \u012a;\n"
                + "\u04e3 > \u012b;\n"
                + "\u04e4 > \u00ce;\n"
                + "\u04e5 > \u00ee;\n"
                + "\u04e6\u0304 > \u1ecc\u0308;\n"
                + "\u04e6 > \u00d6;\n"
                + "\u04e7 > \u00f6;\n"
                + "\u04e8 > \u00d4;\n"
                + "\u04e9 > \u00f4;\n"
                + "\u04ea > \u0150;\n"
                + "\u04eb > \u0151;\n"
                + "\u04ee > \u016a;\n"
                + "\u04ef > \u016b;\n"
                + "\u04f0\u0304 > \u1ee4\u0304;\n"
                + "\u04f1\u0304 > \u1ee5\u0304;\n"
                + "\u04f0 > \u00dc;\n"
                + "\u04f1 > \u00fc;\n"
                + "\u04f2 > \u0170;\n"
                + "\u04f3 > \u0171;\n"
                + "\u04f4 > C\u0308;\n"
                + "\u04f5 > c\u0308;\n"
                + "\u04f8 > \u0178;\n"
                + "\u04f9 > \u00ff;\n"
                + "\u050a > \u01f8;\n"
                + "\u050b > \u01f9;\n"
                + "\u050e > T\u0300;\n"
                + "\u050f > t\u0300;\n"
                + "\u051a > Q;\n"
                + "\u051b > q;\n"
                + "\u051c > W;\n"
                + "\u051d > w;\n"
                + "\u0520 > \u013b;\n"
                + "\u0521 > \u013c;\n"
                + "\u0522 > \u0143;\n"
                + "\u0523 > \u0144;\n"
                + "\u0524 > P\u0300;\n"
                + "\u0525 > p\u0300;\n";
        // Registration and lookup follow the same two-step pattern as the other schemes, keyed by
        // an ISO-specific ID.
        registerTransliteratorInstance("Russian-LatinISO9_1995", ruleStatement);
        Transliterator trans = Transliterator.getInstance("Russian-LatinISO9_1995");
        return trans;
    }

    /**
     * Shared by the three builders: compiles the rules in FORWARD direction only, then adds the
     * result to ICU's global registry under the given ID, so getInstance(id) can find it.
     */
    private static void registerTransliteratorInstance(String id, String ruleStatement) {
        // The ID passed here is the one the compiled transliterator carries, and registerInstance
        // files it under that ID.
        Transliterator t = Transliterator.createFromRules(id, ruleStatement, Transliterator.FORWARD);
        Transliterator.registerInstance(t);
    }

    /**
     * Plain token path with no language-of-origin routing and no override lookup; it always yields
     * exactly one ICU result.
     */
    @Override
    public List<IntermediateResult> translateToken(String input) {
        // Also used as the fallback of the three-argument overload when no token override matches.
        return translateTokenICUScheme(input);
    }

    /**
     * Routes one token. With language of origin Russian: overrides, then ICU. Unknown: the
     * classifier decides, and a class of 1 takes the Russian path, any other value the HMM. Any
     * other known language: the HMM directly, without consulting the classifier.
     */
    @Override
    public List<IntermediateResult> translateToken(String input, LanguageCode languageOfOrigin, int entityType) {
        // True only for a known non-Russian origin; UNKNOWN is excluded so that the classifier,
        // not this flag, decides those tokens.
        boolean foreign = (languageOfOrigin != LanguageCode.RUSSIAN && languageOfOrigin != LanguageCode.UNKNOWN);
        // -1 stays in place for known origins; it is only ever compared in the UNKNOWN branch
        // below, so the sentinel never reaches the routing decision.
        int classResult = -1;
        /*
         * If the language of origin of the *input* is unknown, use the language-model
         * classifier. Otherwise assume the 'foreign' estimate to be true unless the
         * input's language of origin is Russian.
         */
        if (languageOfOrigin == LanguageCode.UNKNOWN) {
            // Runs the language-model classifier only when needed, keeping its cost off tokens
            // whose origin was given.
            classResult = singleton.lmClassifier.classify(input);
        }
        /*
         * If the origin is unknown and the classifier does not label the token as
         * Russian, treat it as foreign and decode with the HMM. Otherwise, try
         * overrides and then the ICU transliteration.
         */
        if (foreign || (languageOfOrigin == LanguageCode.UNKNOWN && classResult != 1)) {
            // Requests a single HMM decoding, so a token routed to the HMM contributes at most one
            // candidate to the later cross product.
            return translateTokenHMM(input, 1);
        } else {
            // Overrides are keyed by the token and the entity type; an empty list means no
            // override applies, and only then does the ICU path run.
            List<IntermediateResult> overrideResults = checkTokenOverrides(input, entityType);
            // A matching override replaces the ICU result entirely instead of being added to it.
            if (overrideResults.isEmpty()) {
                return translateToken(input);
            } else {
                return overrideResults;
            }
        }
    }

    /**
     * Decodes the lower-cased token with the HMM dictionary decoder and converts
     * the decodings to intermediate results.
     *
     * @param input the token to decode
     * @param maxResultsToReturn the maximum number of decodings to request
     * @return the decoded results
     */
    public List<IntermediateResult> translateTokenHMM(String input, int maxResultsToReturn) {
        // Lower-cased with the root locale so that case does not depend on the default locale; the
        // lowered string is also what getInterResults receives as the source.
        input = input.toLowerCase(Locale.ROOT);
        // Decoder tuning comes from gmThreshold, lambda and maxmod; the last argument is passed
        // unchanged to dictDecode.
        List<DictDecode.ScoredString> hmmResults = singleton.operator.dictDecode(input, maxResultsToReturn, gmThreshold, lambda, maxmod, 5);
        // Results are tagged with ENGLISH as the language passed to getInterResults.
        return getInterResults(hmmResults, input, LanguageCode.ENGLISH);
    }

    /**
     * Translates a full name. The method returns a list of TranslationResults
     * at the fullname granularity, including the case where the fullname is
     * only a single token.
     */
    @Override
    public List<TranslationResult> translate(ITranslatable input) throws RNTException {
        /*
         * First check the full-name overrides; if any match, return them.
         */
        List<TranslationResult> overrideResults = checkFullnameOverrides(input);
        // A match here skips tokenization, the classifier, both decoders, the confidence filter,
        // postTranslateProcess and the maximumResults cap.
        if (!overrideResults.isEmpty()) {
            return overrideResults;
        }

        // Collects the merged sameLoo/diffLoo candidates in the order built below.
        List<TranslationResult> results = new ArrayList<TranslationResult>();
        String inputString = input.getData();
        /*
         * If the input's language of origin is anything except Russian, specify
         * the sameLoo's language of origin to be unknown and force the diffLoo
         * results to be Russian. Otherwise, specifically query with Russian in
         * the sameLoo and force diffLoo results to be unknown.
         */
        boolean isUnknown = (input.getLanguageOfOrigin() != LanguageCode.RUSSIAN);
        // Examples: an input marked ENGLISH gets sameLoo UNKNOWN (classifier decides) and diffLoo
        // RUSSIAN (overrides/ICU forced). An input marked RUSSIAN gets sameLoo RUSSIAN and diffLoo
        // UNKNOWN. Every token therefore gets one forced-ICU attempt and one classifier-routed
        // attempt.
        LanguageCode sameLoo = isUnknown ? LanguageCode.UNKNOWN : LanguageCode.RUSSIAN;
        LanguageCode diffLoo = isUnknown ? LanguageCode.RUSSIAN : LanguageCode.UNKNOWN;
        /*
         * Translate each token twice, once with each language of origin.
         */
        List<IntermediateResult> sameLooTokens = new ArrayList<IntermediateResult>();
        // Each list holds whole-name candidates built token by token; the lists start empty and
        // grow through crossProduct.
        List<IntermediateResult> diffLooTokens = new ArrayList<IntermediateResult>();
        // Tokens come from NameStringNormalizer using its non-hyphen split setting; each token is
        // translated independently, in order.
        for (String token : NameStringNormalizer.tokenize(inputString, NameStringNormalizer.getNonHyphenSplitLit())) {
            // Combines the candidates so far with the new token's candidates, keeping at most
            // maximumResults combinations, which stops the list from growing multiplicatively with
            // the number of tokens.
            sameLooTokens = BasicTranslator.crossProduct(sameLooTokens, translateToken(token, sameLoo, input.getEntityType()), maximumResults);
            diffLooTokens = BasicTranslator.crossProduct(diffLooTokens, translateToken(token, diffLoo, input.getEntityType()), maximumResults);
        }

        /*
         * Convert the token-level intermediate results to full-name
         * TranslationResults, dropping anything below minimum confidence. The raw
         * input string is passed in so the orthography completions can be mapped
         * back to the name level.
         */
        List<TranslationResult> sameLooResults = sameLooTokens.stream().filter(token -> token.getScore() >= minimumConfidence)
                .map(token -> convertTokenResult(inputString, token)).collect(Collectors.toList());
        // Same conversion as for sameLoo; each surviving candidate carries the whole raw input
        // string through convertTokenResult.
        List<TranslationResult> diffLooResults = diffLooTokens.stream().filter(token -> token.getScore() >= minimumConfidence)
                .map(token -> convertTokenResult(inputString, token)).collect(Collectors.toList());

        /*
         * Besides the base cases where either sameLoo or diffLoo contains no
         * results, ensure that the top results from sameLoo and diffLoo are
         * distinct, so duplicates don't take up space in the results list.
         */
        if (sameLooResults.isEmpty() && diffLooResults.isEmpty()) {
            // Neither list kept a candidate, so the raw input is returned unchanged with
            // confidence 0.0; this entry still goes through postTranslateProcess and the cap.
            TranslationResult gigo = new TranslationResult();
            gigo.setTranslation(input.getData());
            gigo.setConfidence(0.0);
            results.add(gigo);
        } else if (sameLooResults.isEmpty()) {
            results.addAll(diffLooResults);
        } else if (diffLooResults.isEmpty()) {
            results.addAll(sameLooResults);
        } else {
            // First is just top sameloo
            results.add(sameLooResults.get(0));
            // Worked example: sameLoo [a, b] and diffLoo [a, c] give [a, b, c]; sameLoo [a, b] and
            // diffLoo [c, d] give [a, c, b, d]. Only the two top entries are compared, so a
            // duplicate further down either list is kept.
            if (sameLooResults.get(0).getTranslation().equals(diffLooResults.get(0).getTranslation())) {
                // The duplicated top is already in results as the sameLoo entry, so the diffLoo
                // copy is discarded.
                diffLooResults.remove(0);
            } else {
                // A differing diffLoo top takes second place, ahead of the remaining sameLoo
                // candidates.
                results.add(diffLooResults.remove(0));
            }
            // Removes the sameLoo top, already added above, so it is not appended a second time.
            sameLooResults.remove(0);
            results.addAll(sameLooResults);
            results.addAll(diffLooResults);
        }
        // Post-processing runs before the cap, so anything it adds or reorders is counted against
        // maximumResults.
        results = postTranslateProcess(results);
        // subList returns a view backed by the list from postTranslateProcess rather than a
        // separate list.
        if (results.size() > maximumResults) {
            return results.subList(0, maximumResults);
        }
        return results;
    }

    /**
     * Wraps one token-level candidate as a name-level result; every result built here shares the
     * same additional information.
     */
    private static TranslationResult convertTokenResult(String inputString, IntermediateResult tokenResult) {
        TranslationResult result = BasicTranslator.convertResult(tokenResult);
        // The orthography completion records the entire raw name with weight 1.0, not the token,
        // so every candidate maps back to the same original string.
        result.setAdditionalInformation(new OrthographyCompletionResult(inputString, 1.0));
        return result;
    }

    /**
     * Runs the rule-based path: transliterate, lower-case, normalize for UND_BGN, then swap the
     * prime marks for quotes. It returns exactly one candidate with score 1.0.
     */
    public List<IntermediateResult> translateTokenICUScheme(String input) {
        List<IntermediateResult> results = new ArrayList<IntermediateResult>();
        // Lower-casing after transliteration means the upper-case targets in the rule tables only
        // matter while the rules run; the output is always lower case.
        String resultString = transliterator.transliterate(input).toLowerCase(Locale.ROOT);
        // Only UND_BGN adds this step; BGN and the other schemes skip normalization even though
        // BGN uses the same rules.
        if (toDomain.getTransliterationScheme() == TransliterationScheme.UND_BGN) {
            resultString = NameStringNormalizer.normalize(resultString, LanguageCode.RUSSIAN, ISO15924.Cyrl);
        }
        /*
         * Replace the prime signs with ASCII quote characters.
         */
        resultString = resultString.replace("\u02b9", "'").replace("\u02ba", "\"").replace("\u2033", "\"");
        /*
         * Provide a sentinel score of 1, as there is no probabilistic model for
         * the ICU scheme. The whole token is marked as being of Russian origin.
         */
        double resultScore = 1.0;
        // No span of the token is marked unknown, since the rule path has no notion of uncertain
        // segments.
        List<Integer> unknownIndices = new ArrayList<Integer>();
        List<Integer> looIndices = new ArrayList<Integer>();
        List<LanguageCode> looCodes = new ArrayList<LanguageCode>();
        // looIndices and looCodes form one span from 0 to the token length, labelled RUSSIAN; the
        // end index is measured on the Cyrillic input, not on the Latin output, whose length can
        // differ.
        looIndices.add(0);
        looIndices.add(input.length());
        looCodes.add(LanguageCode.RUSSIAN);
        // A single result is returned, so in translate's cross product an ICU-path token never
        // multiplies the number of candidates.
        results.add(new IntermediateResult(resultString, resultScore, unknownIndices, looIndices, looCodes));
        return results;
    }

}
