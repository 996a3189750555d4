/** Stand-in for the transport's module holder: {@code c} = the application Context it provides. */
package h0;

public class h_2 {
    public Object c;
}
