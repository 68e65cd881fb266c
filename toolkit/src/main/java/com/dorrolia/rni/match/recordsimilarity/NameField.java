/*
 * Name-valued record fields converted into Name objects for matching. An unfielded name carries
 * only its text, while a fielded name can also carry language, script, entity type and language of
 * origin, all copied onto the NameBuilder when converting. The entity type is kept as a string and
 * parsed only at conversion time, so an invalid type surfaces there as
 * InvalidNamedEntityTypeNameException.
 */
package com.dorrolia.rni.match.recordsimilarity;

import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.NEConstants;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
public abstract class NameField implements RecordSimilarityField {
  @Getter
  protected String data;
  @Getter
  protected boolean fielded;

  public static final class UnfieldedName extends NameField {
    public UnfieldedName(String data) {
      super(data, false);
    }

    @Override
    public Name convertToMatchable() {
      // Only the text is set; every other Name attribute keeps NameBuilder's default.
      return NameBuilder.data(data).build();
    }
  }

  @NoArgsConstructor
  @AllArgsConstructor
  @Getter
  public static final class FieldedName extends NameField {
    private LanguageCode language;
    private ISO15924 script;
    private String entityType;
    private LanguageCode languageOfOrigin;

    /**
     * Marks the name fielded but leaves language, script, entity type and origin null.
     */
    public FieldedName(String data) {
      super(data, true);
    }

    @Builder
    public FieldedName(String data, LanguageCode language, ISO15924 script, String entityType, LanguageCode languageOfOrigin) {
      super(data, true);
      this.language = language;
      this.script = script;
      this.entityType = entityType;
      this.languageOfOrigin = languageOfOrigin;
    }

    @Override
    public Name convertToMatchable() throws InvalidNamedEntityTypeNameException {
      NameBuilder nameBuilder = NameBuilder.data(data)
        .language(language)
        .script(script)
        .languageOfOrigin(languageOfOrigin);
      // Parsing is skipped for a null type, so only a non-null, unrecognised string can throw
      // here.
      if (entityType != null) {
        nameBuilder.entityType(NEConstants.parse(entityType));
      }
      return nameBuilder.build();
    }
  }
}
