/*
 * One-method key extractor that SelectorComparator calls on both items it compares.
 */
package unnamed;

/**
 * A sort key: the value of an item that SelectorComparator compares.
 */
public interface Selector {

    Object invoke(Object value);
}
