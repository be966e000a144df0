package norvetix.tools;

/**
 * Marker interface of the objects holding the parameters of a problem instance.
 */
public interface IParameters {
}
