package platform;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One input of a form (OQFormViewController): its label, format, default, legal values and how
 * its answer is persisted as a setting.
 */
public class OQPrompt implements OQSerialize.OQSerializeInfo {

    public enum PickerMode { Wheel, List }

    /** PromptOnEmpty skips the prompt when a saved value exists. */
    public enum PromptPersistMode { PromptAlways, PromptOnEmpty }

    public String uid;
    public String prompt;
    public String descriptiveLabel;
    public String placeholder;
    public String format;

    public Object defaultValue;

    public boolean required;
    public boolean readonly;

    public String persistKey;
    public boolean persistShared;
    public PromptPersistMode persistMode = PromptPersistMode.PromptAlways;

    public ArrayList<Object> legalValues;
    public ArrayList<Object> legalDisplayValues;
    public ArrayList<Object> suggestedValues;
    public String legalValueSourceId;
    public String legalValueShareKey;
    public String legalValueKeyPath;
    public PickerMode pickerMode;

    @Override
    public ArrayList<String> serializableProperties() {
        return new ArrayList<>(Arrays.asList("uid", "prompt", "descriptiveLabel", "placeholder", "format",
                "defaultValue", "required", "readonly", "persistKey", "persistShared", "persistMode",
                "legalValues", "legalDisplayValues", "suggestedValues", "legalValueSourceId",
                "legalValueShareKey", "legalValueKeyPath", "pickerMode"));
    }
}
