/*
 * Declares a single no-argument callback for classes to implement.
 */
package Utils;

public interface FloatCallBack {
    void FloatCallBack();
}
