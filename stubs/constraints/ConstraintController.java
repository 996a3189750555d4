/** Stand-in shell for a library type used only by a TaggedHolder role no app job reaches (work constraint controller). */
package constraints;

public class ConstraintController {
}
