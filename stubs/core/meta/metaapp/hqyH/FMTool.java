/*
 * Stand-in for the engine's FMTool: the caller is never from outside the family, so container
 * packages are always listed.
 */
package core.meta.metaapp.hqyH;

public class FMTool {

    public static boolean isFromNonFamilyX() {
        return false;
    }
}
