/** Stand-in for an AppCompat page-change callback ({@code f}, {@code h}, {@code i} = state, selected, scrolled). */
package l;

public interface Z_2 {
}
