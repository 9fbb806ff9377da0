package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;

/**
 * A named location of a trigger or condition: its name ("" when it has none), its point in degrees
 * and its radius in metres.
 */
public class ActionSummary
{
    /**
     * Never null; a location without a name holds "".
     */
    @NotNull
    private final String name;
    private final double latitude;
    private final double longitude;
    private final double radius;

    /**
     * Stored as given, with no check of the degree ranges or that the radius is positive.
     */
    public ActionSummary(@NotNull String name, double latitude, double longitude, double radius)
    {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getRadius()
    {
        return radius;
    }
}
