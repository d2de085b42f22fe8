/*
 * Holds one shared, final flags instance created as OffFlags, so it starts inactive and hidden.
 */
package jp.co.talrolor.viewer.state;

import jp.co.talrolor.viewer.state.flags.BaseFlags;
import jp.co.talrolor.viewer.state.flags.OffFlags;

public final class StateHolder
{
    public static final BaseFlags state = new OffFlags();
}
