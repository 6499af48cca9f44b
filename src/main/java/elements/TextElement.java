package elements;

import labels.LabelData;

/**
 * A flat shape drawn in vertex colours: its placement holds the triangle vertices relative to
 * the position and a colour factor for each.
 */
public class TextElement extends LabelData {
}
