/** Stand-in for AndroidX activity's ActivityResultCallback: {@code g(result)} = onActivityResult. */
package e;

public interface b_2 {
    void g(Object result);
}
