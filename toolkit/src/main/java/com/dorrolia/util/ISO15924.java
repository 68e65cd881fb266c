package com.dorrolia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * ISO 15924 script codes: the four-letter code (the constant's name), the numeric code and the
 * English name. It holds the scripts that Java's {@link Character.UnicodeScript} knows by their
 * ISO code up to Unicode 9, with Nshu and Kits (not the other scripts of later Unicode versions,
 * such as Dogr or Yezi), and the ISO aliases and special codes the product uses: Hans, Hant,
 * Hrkt, Jpan, Kore, Zxxx (unwritten), Zyyy (undetermined; asks for the script to be identified
 * from the text) and Zzzz (uncoded; no script could be identified).
 */
public enum ISO15924 {
    Adlm(166, "Adlam"),
    Aghb(239, "Caucasian Albanian"),
    Ahom(338, "Ahom, Tai Ahom"),
    Arab(160, "Arabic"),
    Armi(124, "Imperial Aramaic"),
    Armn(230, "Armenian"),
    Avst(134, "Avestan"),
    Bali(360, "Balinese"),
    Bamu(435, "Bamum"),
    Bass(259, "Bassa Vah"),
    Batk(365, "Batak"),
    Beng(325, "Bengali"),
    Bhks(334, "Bhaiksuki"),
    Bopo(285, "Bopomofo"),
    Brah(300, "Brahmi"),
    Brai(570, "Braille"),
    Bugi(367, "Buginese"),
    Buhd(372, "Buhid"),
    Cakm(349, "Chakma"),
    Cans(440, "Unified Canadian Aboriginal Syllabics"),
    Cari(201, "Carian"),
    Cham(358, "Cham"),
    Cher(445, "Cherokee"),
    Copt(204, "Coptic"),
    Cprt(403, "Cypriot"),
    Cyrl(220, "Cyrillic"),
    Deva(315, "Devanagari (Nagari)"),
    Dsrt(250, "Deseret (Mormon)"),
    Dupl(755, "Duployan shorthand, Duployan stenography"),
    Egyp(50, "Egyptian hieroglyphs"),
    Elba(226, "Elbasan"),
    Ethi(430, "Ethiopic (Geʻez)"),
    Geor(240, "Georgian (Mkhedruli)"),
    Glag(225, "Glagolitic"),
    Goth(206, "Gothic"),
    Gran(343, "Grantha"),
    Grek(200, "Greek"),
    Gujr(320, "Gujarati"),
    Guru(310, "Gurmukhi"),
    Hang(286, "Hangul (Hangŭl, Hangeul)"),
    Hani(500, "Han (Hanzi, Kanji, Hanja)"),
    Hano(371, "Hanunoo (Hanunóo)"),
    Hans(501, "Han (Simplified variant)"),
    Hant(502, "Han (Traditional variant)"),
    Hatr(127, "Hatran"),
    Hebr(125, "Hebrew"),
    Hira(410, "Hiragana"),
    Hluw(80, "Anatolian Hieroglyphs (Luwian Hieroglyphs, Hittite Hieroglyphs)"),
    Hmng(450, "Pahawh Hmong"),
    Hrkt(412, "Japanese syllabaries (alias for Hiragana + Katakana)"),
    Hung(176, "Old Hungarian (Hungarian Runic)"),
    Ital(210, "Old Italic (Etruscan, Oscan, etc.)"),
    Java(361, "Javanese"),
    Jpan(413, "Japanese (alias for Han + Hiragana + Katakana)"),
    Kali(357, "Kayah Li"),
    Kana(411, "Katakana"),
    Khar(305, "Kharoshthi"),
    Khmr(355, "Khmer"),
    Khoj(322, "Khojki"),
    Kits(288, "Khitan small script"),
    Knda(345, "Kannada"),
    Kore(287, "Korean (alias for Hangul + Han)"),
    Kthi(317, "Kaithi"),
    Lana(351, "Tai Tham (Lanna)"),
    Laoo(356, "Lao"),
    Latn(215, "Latin"),
    Lepc(335, "Lepcha (Róng)"),
    Limb(336, "Limbu"),
    Lina(400, "Linear A"),
    Linb(401, "Linear B"),
    Lisu(399, "Lisu (Fraser)"),
    Lyci(202, "Lycian"),
    Lydi(116, "Lydian"),
    Mahj(314, "Mahajani"),
    Mand(140, "Mandaic, Mandaean"),
    Mani(139, "Manichaean"),
    Marc(332, "Marchen"),
    Mend(438, "Mende Kikakui"),
    Merc(101, "Meroitic Cursive"),
    Mero(100, "Meroitic Hieroglyphs"),
    Mlym(347, "Malayalam"),
    Modi(324, "Modi, Moḍī"),
    Mong(145, "Mongolian"),
    Mroo(264, "Mro, Mru"),
    Mtei(337, "Meitei Mayek (Meithei, Meetei)"),
    Mult(323, "Multani"),
    Mymr(350, "Myanmar (Burmese)"),
    Narb(106, "Old North Arabian (Ancient North Arabian)"),
    Nbat(159, "Nabataean"),
    Newa(333, "Newa, Newar, Newari, Nepāla lipi"),
    Nkoo(165, "N’Ko"),
    Nshu(499, "Nüshu"),
    Ogam(212, "Ogham"),
    Olck(261, "Ol Chiki (Ol Cemet’, Ol, Santali)"),
    Orkh(175, "Old Turkic, Orkhon Runic"),
    Orya(327, "Oriya"),
    Osge(219, "Osage"),
    Osma(260, "Osmanya"),
    Palm(126, "Palmyrene"),
    Pauc(263, "Pau Cin Hau"),
    Perm(227, "Old Permic"),
    Phag(331, "Phags-pa"),
    Phli(131, "Inscriptional Pahlavi"),
    Phlp(132, "Psalter Pahlavi"),
    Phnx(115, "Phoenician"),
    Plrd(282, "Miao (Pollard)"),
    Prti(130, "Inscriptional Parthian"),
    Rjng(363, "Rejang (Redjang, Kaganga)"),
    Runr(211, "Runic"),
    Samr(123, "Samaritan"),
    Sarb(105, "Old South Arabian"),
    Saur(344, "Saurashtra"),
    Sgnw(95, "SignWriting"),
    Shaw(281, "Shavian (Shaw)"),
    Shrd(319, "Sharada, Śāradā"),
    Sidd(302, "Siddham, Siddhaṃ, Siddhamātṛkā"),
    Sind(318, "Khudawadi, Sindhi"),
    Sinh(348, "Sinhala"),
    Sora(398, "Sora Sompeng"),
    Sund(362, "Sundanese"),
    Sylo(316, "Syloti Nagri"),
    Syrc(135, "Syriac"),
    Tagb(373, "Tagbanwa"),
    Takr(321, "Takri, Ṭākrī, Ṭāṅkrī"),
    Tale(353, "Tai Le"),
    Talu(354, "New Tai Lue"),
    Taml(346, "Tamil"),
    Tang(520, "Tangut"),
    Tavt(359, "Tai Viet"),
    Telu(340, "Telugu"),
    Tfng(120, "Tifinagh (Berber)"),
    Tglg(370, "Tagalog (Baybayin, Alibata)"),
    Thaa(170, "Thaana"),
    Thai(352, "Thai"),
    Tibt(330, "Tibetan"),
    Tirh(326, "Tirhuta"),
    Ugar(40, "Ugaritic"),
    Vaii(470, "Vai"),
    Wara(262, "Warang Citi (Varang Kshiti)"),
    Xpeo(30, "Old Persian"),
    Xsux(20, "Cuneiform, Sumero-Akkadian"),
    Yiii(460, "Yi"),
    Zinh(994, "Code for inherited script"),
    Zxxx(997, "Code for unwritten documents"),
    Zyyy(998, "Code for undetermined script"),
    Zzzz(999, "Code for uncoded script");

    private static final Map<Integer, ISO15924> BY_NUMERIC = new HashMap<>();

    static {
        for (ISO15924 script : values()) {
            BY_NUMERIC.put(script.numeric, script);
        }
    }

    private final int numeric;
    private final String englishName;

    ISO15924(int numeric, String englishName) {
        this.numeric = numeric;
        this.englishName = englishName;
    }

    /**
     * @return the four-letter code, e.g. "Latn"
     */
    public String code4() {
        return name();
    }

    /**
     * @return the three-digit numeric code, e.g. 215 for Latn
     */
    public int numeric() {
        return numeric;
    }

    /**
     * @return the English name of the script
     */
    public String englishName() {
        return englishName;
    }

    /**
     * Find a script by its four-letter code, as written in ISO 15924 ("Latn", "Hani").
     * @param code4 the code
     * @return the script
     * @throws IllegalArgumentException for a code that names no script here
     */
    public static ISO15924 lookupByCode4(String code4) {
        return valueOf(code4);
    }

    /**
     * Find a script by its numeric code.
     * @param numeric the code
     * @return the script
     * @throws IllegalArgumentException for a code that names no script here
     */
    public static ISO15924 lookupByNumeric(int numeric) {
        ISO15924 script = BY_NUMERIC.get(numeric);
        if (script == null) {
            throw new IllegalArgumentException("Unknown ISO 15924 numeric code: " + numeric);
        }
        return script;
    }
}
