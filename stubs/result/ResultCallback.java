/** Stand-in for AndroidX activity's ActivityResultCallback: {@code onResult(result)} = onActivityResult. */
package result;

public interface ResultCallback {
    void onResult(Object result);
}
