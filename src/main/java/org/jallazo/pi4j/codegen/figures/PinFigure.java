package org.jallazo.pi4j.codegen.figures;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.geometry.Dimension;

/**
 * One header pin of the board diagram: black for ground, red for power, yellow for a GPIO pin in
 * use and green for a free GPIO pin. Its tooltip gives the header pin number.
 */
public class PinFigure extends Figure {

	/**
	 * Ground wins over power, and power wins over in use. A pin flagged as both ground and in use
	 * is drawn black.
	 */
	public PinFigure(boolean inUse, boolean ground, boolean power, int pinNo) {
		setOpaque(true);
		setBorder(new LineBorder(ColorConstants.gray, 1));
		setPreferredSize(new Dimension(24, 24));
		if (ground) {
			setBackgroundColor(ColorConstants.black);
		} else if (power) {
			setBackgroundColor(ColorConstants.red);
		} else if (inUse) {
			setBackgroundColor(ColorConstants.yellow);
		} else {
			setBackgroundColor(ColorConstants.green);
		}
		setToolTip(new Label(Integer.toString(pinNo)));
	}
}
