/*
 * Holds two booleans, both false by default, read through final getters; subclasses set them only
 * in their constructors.
 */
package jp.co.talrolor.viewer.state.flags;

public abstract class BaseFlags
{
    protected boolean active = false;
    protected boolean visible = false;

    public final boolean isActive()
    {
        return active;
    }

    public final boolean isVisible()
    {
        return visible;
    }
}
