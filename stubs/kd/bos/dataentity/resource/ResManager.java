/* Stand-in for the host platform's resource manager: a text is its own translation, formatted with any arguments. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
