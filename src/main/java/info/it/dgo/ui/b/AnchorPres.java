/*
 * Declares an empty class with no fields or methods.
 */
package info.it.dgo.ui.b;

public class AnchorPres {
}
