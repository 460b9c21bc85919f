package agi.foundation.terrain;

import agi.foundation.compatibility.Enumeration;

import java.util.Collections;
import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Options when working with GTOPO30 data.
 */
public class GTOPO30Options implements Enumeration
{
    /**
     * Bit flags. Each constant must be a distinct power of two, or zero for NONE, so getValue can
     * OR them together.
     */
    private enum Values implements Enumeration
    {
        /**
         * No options.
         *
         * The upper left coordinates of GTOPO30 data can produce DEMs that are offset (North and West)
         * from the actual coordinates. In addition, they can disagree with the supposed data resolution
         * as well as producing an odd number of latitude and longitude values (at least by those
         * parameters in the header). So, the system will correct for this in the following way:<br>
         * <br>
         * Recalculate the latitude and longitude delta values based on the rounded upper left, lower
         * right, and extent using the following:<br>
         * a) Calculate the delta latitude as follows: (North-South) / (Number of latitude values in
         * dataset)<br>
         * b) Calculate the delta longitude as follows: (East-West) / (Number of longitude values in
         * dataset)
         *
         * To prevent these corrections, you can use the STRICTLY_HONOR_UPPER_LEFT option to the GTOPO30
         * constructor, but use this with care. Generally, leave it out.
         */
        NONE(0),

        /**
         * Strictly honor the upper left of the data. Please read the documentation for NONE for this
         * option.
         */
        STRICTLY_HONOR_UPPER_LEFT(1 << 0);

        Values(final int value)
        {
            this.value = value;
        }

        @Override
        public int getValue()
        {
            return value;
        }

        @Nonnull
        public static GTOPO30Options.Values getFromValue(final int value)
        {
            // Accepts only single defined flag values; combined or unknown values throw here.
            switch (value)
            {
            case 0:
                return NONE;
            case 1:
                return STRICTLY_HONOR_UPPER_LEFT;

            default:
                throw new IllegalArgumentException("Undefined enum value.");
            }
        }

        private final int value;
    }

    private GTOPO30Options()
    {
        super();
        // An empty set is the NONE state, so NONE adds nothing to a combination.
        value = EnumSet.noneOf(Values.class);
    }

    /**
     * Union of all the given options. Duplicates collapse because the backing set is an EnumSet,
     * and an empty array gives the NONE state.
     */
    private GTOPO30Options(@Nonnull final GTOPO30Options... options)
    {
        this();
        for (final GTOPO30Options option : options)
            value.addAll(option.value);
    }

    private GTOPO30Options(@Nonnull final Values... values)
    {
        this();
        Collections.addAll(value, values);
    }

    /** @return Combines all of the supplied instances of {@link GTOPO30Options} into a single instance. */
    @Nonnull
    public static GTOPO30Options of(@Nonnull final GTOPO30Options... options)
    {
        return new GTOPO30Options(options);
    }

    /**
     * Combines this instance of {@link GTOPO30Options} with another instance.
     *
     * @param options
     *        The other instance of {@link GTOPO30Options} to combine with.
     *
     * @return The combined elements as a new instance of {@link GTOPO30Options}.
     */
    @Nonnull
    public GTOPO30Options add(@Nonnull final GTOPO30Options options)
    {
        // Builds a new instance and leaves both operands unchanged.
        return new GTOPO30Options(this, options);
    }

    /**
     * Removes some of the elements of this instance of {@link GTOPO30Options}.
     *
     * @param options
     *        The elements to remove from this {@link GTOPO30Options}.
     *
     * @return The remaining elements as a new instance of {@link GTOPO30Options}.
     */
    @Nonnull
    public GTOPO30Options remove(@Nonnull final GTOPO30Options options)
    {
        // Removing flags that are not present has no effect, and removing everything leaves the
        // NONE state.
        final GTOPO30Options result = new GTOPO30Options();
        result.value.addAll(value);
        result.value.removeAll(options.value);
        return result;
    }

    /**
     * Determines where this instance of {@link GTOPO30Options} contains some other instance of
     * {@link GTOPO30Options}.
     *
     * @param options
     *        The other instance of {@link GTOPO30Options}.
     *
     * @return {@code true} if this instance of {@link GTOPO30Options} contains the other instance of
     *         {@link GTOPO30Options}; {@code false} otherwise.
     */
    public boolean contains(@Nonnull final GTOPO30Options options)
    {
        // Every instance contains NONE, because NONE's set is empty.
        return value.containsAll(options.value);
    }

    @Override
    public int getValue()
    {
        // NONE contributes 0, so an empty set yields 0.
        int result = 0;
        for (final Values singleValue : value)
            result |= singleValue.getValue();
        return result;
    }

    @Nonnull
    public static GTOPO30Options getFromValue(final int value)
    {
        final GTOPO30Options options = new GTOPO30Options();

        // The loop bound is the bit index of STRICTLY_HONOR_UPPER_LEFT, so only bits up to that
        // one are decoded and higher bits are ignored. For example, 3 decodes to
        // STRICTLY_HONOR_UPPER_LEFT.
        for (int i = 0; i <= Integer.numberOfTrailingZeros(Values.STRICTLY_HONOR_UPPER_LEFT.getValue()); i++)
        {
            final int singleValue = 1 << i;
            if ((value & singleValue) != 0)
                options.value.add(Values.getFromValue(singleValue));
        }

        return options;
    }

    @Nonnull
    public static GTOPO30Options[] values()
    {
        return new GTOPO30Options[] { NONE, STRICTLY_HONOR_UPPER_LEFT };
    }

    /** The default instance of {@link GTOPO30Options} which includes {@link #NONE}. */
    @Nonnull
    public static GTOPO30Options getDefault()
    {
        return NONE;
    }

    /** No options. */
    @Nonnull
    public static final GTOPO30Options NONE = new GTOPO30Options();

    /** Strictly honor the upper left of the data. */
    @Nonnull
    public static final GTOPO30Options STRICTLY_HONOR_UPPER_LEFT = new GTOPO30Options(
        Values.STRICTLY_HONOR_UPPER_LEFT);

    @Override
    public String toString()
    {
        return value.toString();
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Compares flag sets, so of(NONE) equals NONE.
        if (!(obj instanceof GTOPO30Options))
            return false;

        final GTOPO30Options other = (GTOPO30Options)obj;
        return value.equals(other.value);
    }

    @Override
    public int hashCode()
    {
        // Derived from the same set as equals, so equal instances hash alike.
        return value.hashCode();
    }

    @Nonnull
    private final EnumSet<Values> value;
}
