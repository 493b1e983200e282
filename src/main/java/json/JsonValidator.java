package json;

import org.json.JSONObject;

/**
 * Validate the json string.
 */
public abstract class JsonValidator {

    /**
     * Is the JSON string valid?
     * @param jsonString The JSON string.
     * @return true - valid JSON string, false - invalid JSON string.
     */
    public static boolean isValidJson(String jsonString) {
        // Empty input is rejected before parsing; a null string throws here instead of
        // returning false.
        if (jsonString.length() == 0) {
            return false;
        }

        // Only a JSON object counts as valid; a top-level array or bare value makes the
        // constructor throw, so it returns false.
        try {
            new JSONObject(jsonString);
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
}
