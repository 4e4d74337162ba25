package custom_views;

/**
 * Interface to transform X/Y string labels.
 */
public interface LabelFormatter {
    /**
     * X and Y turn axis values into label text.
     */
    String X(double value);

    String Y(double value);

    int xlabelsCount();

    String xLongestString();

    int xlabelstextSize();

    int ylabelsCount();
}
