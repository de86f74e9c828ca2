package p3;

/**
 * The page helper of the reader: the reader asks it for the page of a location through the engine.
 */
public interface PageHelper {
}
