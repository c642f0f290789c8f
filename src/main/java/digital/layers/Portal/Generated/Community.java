/*
 * Empty Jackson bean that lets the community object deserialize without mapping any field.
 */
package digital.layers.Portal.Generated;

/**
 * Jackson bean for the "community" object. No field of it is read natively, so all are ignored.
 */
public class Community {

    public Community() {
    }

}
