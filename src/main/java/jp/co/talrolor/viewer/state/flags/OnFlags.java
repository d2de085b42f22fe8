/*
 * Flags subclass whose constructor sets visible and active to true.
 */
package jp.co.talrolor.viewer.state.flags;

public class OnFlags extends BaseFlags
{
    public OnFlags()
    {
        visible = true;
        active = true;
    }
}
