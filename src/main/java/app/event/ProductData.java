package app.event;

/**
 * Data of the product that sent an event.
 */
public abstract class ProductData {
}
