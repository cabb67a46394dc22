package media.format;

/**
 * One entry of a ConversionGroup. Nothing in this code reads its members, so it carries none.
 */
public class ConversionSource {
}
