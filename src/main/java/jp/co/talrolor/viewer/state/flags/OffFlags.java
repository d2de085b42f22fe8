/*
 * Flags subclass whose constructor sets visible and active to false.
 */
package jp.co.talrolor.viewer.state.flags;

public class OffFlags extends BaseFlags
{
    public OffFlags()
    {
        visible = false;
        active = false;
    }
}
