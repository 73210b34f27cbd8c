/*
 * Draws a board's header pins as a grid of PinFigure children. Each pin is flagged as used, ground
 * or power: used means a control's input or output configuration refers to it, and the ground and
 * power flags come from the board's own lists. The constructor chooses the column count, draws
 * once, and attaches an EContentAdapter. After that, any change to the board or its contained
 * objects clears all children and rebuilds them from the model.
 */
package org.jallazo.pi4j.codegen.figures;

import PI4JModel.Board;
import PI4JModel.Control;
import PI4JModel.InputPINConfiguration;
import PI4JModel.OutputPINConfiguration;
import PI4JModel.PIN;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EContentAdapter;

public class PinBoardFigure extends Figure {

	public PinBoardFigure(Board board) {
		setBorder (new LineBorder(5));
		// Even pins are added first, so 40 pins in 20 columns put pins 2–40 in the top row and
		// 1–39 in the bottom row. Any other count uses 13 columns; for example, 26 pins gives two
		// rows of 13.
		if(board.getNoOfPins() == 40) {
			this.setLayoutManager(new GridLayout(20,true));
		}else {
			this.setLayoutManager(new GridLayout(13,true));	
		}
		displayPins(board);
		
		// EContentAdapter also receives notifications from contained objects. Calling super keeps
		// the adapter attached to children that are added later.
		board.eAdapters().add(new EContentAdapter() {
			@Override
			public void notifyChanged(Notification notification) {
				// Children are removed first; otherwise every change would append a second set of
				// pins.
				removeAll();				
				displayPins(board);
				super.notifyChanged(notification);
			}
		});

	}
	
	private void displayPins(Board board) {
		EList<Control> controls = board.getControls();
		// Pin numbers may repeat here; only membership is checked later.
		List<Integer> pinNos = new ArrayList<Integer>();
		for (Control control : controls) {
			EList<InputPINConfiguration> inputPins = control.getInputPins();
			for (InputPINConfiguration inputPINConfiguration : inputPins) {
				PIN pin = inputPINConfiguration.getPin();
				if(pin != null) {
					pinNos.add(pin.getPinno());
				}
			}
			
			EList<OutputPINConfiguration> outputPins = control.getOutputPins();
			for (OutputPINConfiguration outputPINConfiguration : outputPins) {
				PIN pin = outputPINConfiguration.getPin();
				if(pin != null) {
					pinNos.add(pin.getPinno());
				}
			}
		}
		
		// Ground and power pin numbers are kept as strings, so createBoardDiagram converts each
		// loop index with Integer.toString before comparing.
		List<String> groundPinList = new ArrayList<>();
		EList<PIN> goundPins = board.getGroundPins();
		for (PIN pin : goundPins) {
			groundPinList.add(Integer.toString(pin.getPinno()));
		}
		
		List<String> powerPinList = new ArrayList<>();
		EList<PIN> powerPins = board.getPowerPins();
		for (PIN pin : powerPins) {
			powerPinList.add(Integer.toString(pin.getPinno()));
		}
		
		createBoardDiagram(board,pinNos,groundPinList,powerPinList);
	}

	private void createBoardDiagram(Board board,List<Integer> pinNos,
			List<String> groundPinList, List<String> powerPinList) {
		
		// Pin numbers run from 1 to getNoOfPins. Each PinFigure receives its three flags and its
		// number.
		for (int i = 2; i <= board.getNoOfPins(); i += 2) {
			add(new PinFigure(pinNos.contains(i), groundPinList.contains(Integer.toString(i)), powerPinList.contains(Integer.toString(i)), i));
		}

		for (int i = 1; i <= board.getNoOfPins(); i += 2) {
			add(new PinFigure(pinNos.contains(i), groundPinList.contains(Integer.toString(i)), powerPinList.contains(Integer.toString(i)), i));
		}
	}
}
