/*
 * Checks the graph content provider on a template board read from disk, after pin states and
 * configurations are added to it in memory. getElements of the board must give every element below
 * the board, but neither the board nor any pin. getRelationships must give an array holding just
 * the destination when the source references it, through a list or a single-valued reference, and
 * null otherwise. getElements of a non-board element must give null.
 */
package org.jallazo.pi4j.codegen.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.jallazo.pi4j.codegen.views.ZestNodeContentProvider;
import org.junit.Test;

import PI4JModel.Board;
import PI4JModel.Control;
import PI4JModel.InputPINConfiguration;
import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelFactory;
import PI4JModel.PIN;
import PI4JModel.PinState;

public class ZestNodeContentProviderTest {

	@Test
	public void nodesAndLinksOfATemplateBoard() {
		// The model is loaded from the file, so the objects added below are not part of any
		// editor.
		Board board = Workbench.load(Workbench.createProject("ZestGraph", "Raspberry PI 2", "Trigger Event on Button")
				.getFile("ButtonTrigger.picfg"));
		Control control = board.getControls().get(0);
		OutputPINConfiguration led = control.getOutputPins().get(0);
		PinState ledState = PI4JModelFactory.eINSTANCE.createPinState();
		led.getPinStates().add(ledState);
		OutputPINConfiguration other = PI4JModelFactory.eINSTANCE.createOutputPINConfiguration();
		PinState otherState = PI4JModelFactory.eINSTANCE.createPinState();
		other.getPinStates().add(otherState);
		// Adding the second output to the same control puts both outputs and both pin states among
		// the nodes.
		control.getOutputPins().add(other);

		ZestNodeContentProvider provider = new ZestNodeContentProvider();
		List<Object> nodes = Arrays.asList(provider.getElements(board));
		assertTrue(nodes.containsAll(Arrays.asList(control, led, other, ledState, otherState,
				control.getInputPins().get(0), control.getInputPins().get(0).getTriggers().get(0),
				led.getShutDownOption())));
		assertFalse(nodes.contains(board));
		for (Object node : nodes) {
			assertFalse(node instanceof PIN);
		}

		assertArrayEquals(new Object[] { ledState }, provider.getRelationships(led, ledState));
		// Where no link exists, the provider answers null rather than an empty array.
		assertNull(provider.getRelationships(led, otherState));

		// a list reference links its own elements only
		InputPINConfiguration button = control.getInputPins().get(0);
		InputPINConfiguration second = PI4JModelFactory.eINSTANCE.createInputPINConfiguration();
		control.getInputPins().add(second);
		assertArrayEquals(new Object[] { button.getTriggers().get(0) },
				provider.getRelationships(button, button.getTriggers().get(0)));
		// The second input has triggers of its own (none here), so another input's trigger must
		// not be linked to it.
		assertNull(provider.getRelationships(second, button.getTriggers().get(0)));

		// a single-valued reference links its own value only
		assertArrayEquals(new Object[] { led }, provider.getRelationships(button.getTriggers().get(0), led));
		// The trigger refers to the original output only, so the added output gets no link from
		// it.
		assertNull(provider.getRelationships(button.getTriggers().get(0), other));
		assertNull(provider.getElements(control));
	}
}
