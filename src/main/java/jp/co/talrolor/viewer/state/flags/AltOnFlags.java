/*
 * Flags subclass whose constructor sets visible and active to true.
 */
package jp.co.talrolor.viewer.state.flags;

public class AltOnFlags extends BaseFlags
{
    public AltOnFlags()
    {
        visible = true;
        active = true;
    }
}
