package tw.talrator.cyclepower;

import android.app.Application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tw.talrator.cyclepower.domain.CyclePowerData;
import tw.talrator.cyclepower.domain.LangMapping;

/**
 * Holds what the Corona side sets for the whole app: the texts of its language table and the
 * current data type.
 */
public class MainApplication extends Application {
    private static final Map<LangMapping, String> langMap = new ConcurrentHashMap<>();
    private static CyclePowerData.DATA_TYPE currentType = CyclePowerData.DATA_TYPE.NORMAL;

    /**
     * The text Corona's language table set for the key, else the fallback.
     */
    public static String getLangStr(LangMapping mapping, String fallback) {
        String text = langMap.get(mapping);
        return text != null ? text : fallback;
    }

    /**
     * A null text removes the key's text.
     */
    public static void setLangStr(LangMapping mapping, String text) {
        if (text == null) {
            langMap.remove(mapping);
        } else {
            langMap.put(mapping, text);
        }
    }

    public static CyclePowerData.DATA_TYPE getCurrentType() {
        return currentType;
    }

    public static void setCurrentType(CyclePowerData.DATA_TYPE type) {
        currentType = type;
    }
}
