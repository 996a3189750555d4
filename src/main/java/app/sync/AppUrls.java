package app.sync;

public abstract class AppUrls {
    public static final String baseUrl;

    static {
        // The fixed origin applies only when this lookup returns null.
        String override = n1.b_2.q("https://app.example");
        baseUrl = override == null ? "https://app.example" : override;
    }
}
