/*
 * Declares a callback whose implementers receive one int value through badaChotaKaro.
 */
package utilities;

public interface BadaChotaInterface {
    void badaChotaKaro(int value);

}
