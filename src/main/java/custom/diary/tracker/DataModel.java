/*
 * Holds one compared pair for the correlation list: a name, colour, category and position for each
 * side, plus the correlation value between them. The fields are set once in the constructor and
 * read through getters, for example by CustomAdapter.
 */
package custom.diary.tracker;

public class DataModel {

    String name1;
    String name2;
    String color1;
    String color2;
    /**
     * A boxed Float, so it may be null. CustomAdapter unboxes it through Math.abs and would then
     * throw.
     */
    Float correlation;
    int category1;
    int category2;
    int position1;
    int position2;
    /**
     * Arguments interleave per side (category1, position1, category2, position2), which differs
     * from the order of the fields.
     */
    public DataModel(String name1, String name2, Float correlation, String color1, String color2, int category1, int position1, int category2, int position2) {
        this.name1=name1;
        this.name2=name2;
        this.correlation=correlation;
        this.color1 = color1;
        this.color2 = color2;
        this.category1 = category1;
        this.position1 = position1;
        this.category2 = category2;
        this.position2 = position2;
    }

    public String getname1() {
        return name1;
    }

    public String getname2() {
        return name2;
    }

    public Float getcorrelation() {
        return correlation;
    }

    public String getColor1() {
        return color1;
    }

    public String getColor2() {
        return color2;
    }

    public int getCategory1() {
        return category1;
    }

    public int getCategory2() {return category2;}


    public int getPosition1() {
        return position1;
    }

    public int getPosition2() {
        return position2;
    }
}
