/*
 * Flags subclass whose constructor sets visible and active to false.
 */
package jp.co.talrolor.viewer.state.flags;

public class AltOffFlags extends BaseFlags
{
    public AltOffFlags()
    {
        visible = false;
        active = false;
    }
}
