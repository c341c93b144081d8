package custom.diary.tracker;

import java.util.Objects;

/**
 * One tile of the KPI strip: a KPI type (description) for one item (category and title), with its
 * last computed value and unit. The entry whose description is the add_new string is the "add"
 * tile.
 */
public class KPI {
    String description;
    /**
     * This indexes KPIAdapter's six colours, so it must be 0 to 5.
     */
    int category;
    String title;
    String value;
    String unit;

    public KPI (String description, int category, String title, String value, String unit)
    {
        this.description = description;
        this.category = category;
        this.title = title;
        this.value = value;
        this.unit = unit;
    }

    /**
     * Equal when type, category and item match; value and unit are left out, because updateKPIs
     * replaces every entry with a freshly computed one, and indexOf/remove must still find it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KPI)) return false;
        KPI other = (KPI) o;
        return category == other.category
                && Objects.equals(description, other.description)
                && Objects.equals(title, other.title);
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields as equals, so KPIs that are equal also hash alike in
        // sets and maps.
        return Objects.hash(description, category, title);
    }
}
