package com.dorrolia.rlp.names.langid.lou;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import org.junit.jupiter.api.Test;

class VietnameseLOURuleDetectorTest {

    @Test
    void uHornAndYWithToneMarkANameVietnamese() {
        VietnameseLOURuleDetector detector = new VietnameseLOURuleDetector();
        assertEquals(LanguageCode.VIETNAMESE, detector.identifyLanguage(ISO15924.Latn, "Lưu"));
        assertEquals(LanguageCode.VIETNAMESE, detector.identifyLanguage(ISO15924.Latn, "Kỳ"));
    }
}
