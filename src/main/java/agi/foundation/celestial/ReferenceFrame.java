package agi.foundation.celestial;

/**
 * A reference frame fixed to a central body. Frames are compared by identity: each body hands out
 * one instance.
 */
public final class ReferenceFrame
{
    ReferenceFrame()
    {
    }
}
