/*
 * Tests the pin configuration editor end to end through the Workbench helper. Before each test the
 * wizard builds a new project from the button trigger template, the editor opens its
 * ButtonTrigger.picfg file, and the fields keep the root Board and its first Control. The tests
 * select tree elements, pick context menu items and type into details widgets. They then check the
 * in-memory model, the editor's dirty flag and the file reloaded from disk. The pin diagram test
 * builds its figure directly on the board, with no editor involved.
 */
package org.jallazo.pi4j.codegen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.jallazo.pi4j.codegen.editors.PIConfigurationEditor;
import org.jallazo.pi4j.codegen.figures.PinBoardFigure;
import org.junit.Before;
import org.junit.Test;

import PI4JModel.Board;
import PI4JModel.Control;
import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN;
import PI4JModel.PIN_STATE_ENUM;
import PI4JModel.StepperMotor;

public class PIConfigurationEditorTest {
	/**
	 * Static, so it survives JUnit making a new instance for each test; it is incremented after
	 * use, giving the names EditorTest0, EditorTest1 and so on, so no two tests in a run ask the
	 * wizard for the same project name.
	 */
	private static int projects;
	private IFile file;
	private IEditorPart editor;
	private Board board;
	private Control control;

	@Before
	public void openTemplateProject() throws Exception {
		file = Workbench.createProject("EditorTest" + projects++, "Raspberry PI 2", "Trigger Event on Button")
				.getFile("ButtonTrigger.picfg");
		editor = Workbench.open(file);
		board = Workbench.board(editor);
		// Tests assume the template's first control has at least one input pin with a trigger and
		// one output pin with a shutdown option.
		control = board.getControls().get(0);
	}

	@Test
	public void treeShowsTheModelAndHidesPins() {
		assertTrue(editor instanceof PIConfigurationEditor);
		// Expanding first makes the viewer create every child item, so collect sees the whole
		// model and not just the top level.
		Workbench.tree(editor).expandAll();
		List<Object> shown = new ArrayList<Object>();
		collect(Workbench.tree(editor).getTree().getItems(), shown);
		// The board comes first because collect walks the items depth first, starting with the
		// root item.
		assertEquals(board, shown.get(0));
		assertTrue(shown.containsAll(Arrays.asList(control, control.getInputPins().get(0),
				control.getOutputPins().get(0), control.getInputPins().get(0).getTriggers().get(0))));
		for (Object element : shown) {
			assertFalse(element.toString(), element instanceof PIN);
		}
	}

	@Test
	public void editsMarkTheEditorDirtyAndSaveWritesThem() throws Exception {
		Workbench.selectInTree(editor, control);
		Text name = Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getControl_Name());
		assertEquals("ButtonTrigger", name.getText());
		// Saving first gives a clean baseline, so the later dirty state can only come from the
		// edit.
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());

		name.setText("Blinker");
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		// Workbench.load reads the file into a fresh resource set, so this checks what was written
		// to disk and not the editor's own model.
		assertEquals("Blinker", Workbench.load(file).getControls().get(0).getName());

		// the shutdown option page marks the editor dirty too
		Workbench.selectInTree(editor, control.getOutputPins().get(0).getShutDownOption());
		// Saving right after selecting keeps any change made by the selection itself from counting
		// toward the dirty check below.
		editor.doSave(new NullProgressMonitor());
		Workbench.select(Workbench.widget(editor, Combo.class,
				PI4JModelPackage.eINSTANCE.getShutDownOption_PinState()), "HIGH");
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		assertEquals(PIN_STATE_ENUM.HIGH, Workbench.load(file).getControls().get(0).getOutputPins().get(0)
				.getShutDownOption().getPinState());
	}

	@Test
	public void contextMenuAddsAndDeletesChildrenWithTheirPages() {
		Workbench.selectInTree(editor, control);
		editor.doSave(new NullProgressMonitor());
		// The menu acts on the current tree selection, so the new Serial becomes a child of the
		// selected control.
		Workbench.menu(editor, "Serial");
		assertEquals(1, control.getSerials().size());
		assertTrue(editor.isDirty());
		Object serial = control.getSerials().get(0);
		assertNotNull(Workbench.tree(editor).testFindItem(serial));

		Workbench.selectInTree(editor, serial);
		assertEquals("serial", Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getSerial_Name()).getText());
		Workbench.menu(editor, "Write");
		Workbench.selectInTree(editor, control.getSerials().get(0).getWrites().get(0));
		assertEquals("", Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getWrite_Message()).getText());
		// The page shows an unset message as an empty string but must not write that empty string
		// back, so the model value stays null.
		assertNull(control.getSerials().get(0).getWrites().get(0).getMessage());

		Workbench.selectInTree(editor, control);
		Workbench.menu(editor, "Stepper Motor");
		StepperMotor motor = control.getStepperMotors().get(0);
		Workbench.selectInTree(editor, motor);
		// Checks the default values a newly added child shows: 4 pins for a stepper motor, and
		// FORWARD for a motor control.
		assertEquals("4", Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getStepperMotor_NoOfPins()).getText());
		Workbench.menu(editor, "Motor Control");
		Workbench.selectInTree(editor, motor.getMotorControls().get(0));
		assertEquals("FORWARD", Workbench.widget(editor, Combo.class, PI4JModelPackage.eINSTANCE.getMotorControl_Control()).getText());

		Workbench.selectInTree(editor, serial);
		Workbench.menu(editor, "Delete");
		assertTrue(control.getSerials().isEmpty());
		assertNull(Workbench.tree(editor).testFindItem(serial));
	}

	@Test
	public void selectingElementsChangesNeitherTheModelNorTheEditor() {
		Workbench.selectInTree(editor, control.getInputPins().get(0));
		Workbench.menu(editor, "Pulse Trigger");
		Workbench.menu(editor, "Sync Trigger");
		Workbench.selectInTree(editor, control.getOutputPins().get(0));
		Workbench.menu(editor, "Pin State");
		Workbench.selectInTree(editor, control);
		// One child of each kind is added here, so the loop below also selects elements the
		// template does not contain.
		Workbench.menu(editor, "Multi PIN Configuration");
		Workbench.menu(editor, "Serial");
		Workbench.menu(editor, "Stepper Motor");
		Workbench.selectInTree(editor, control.getMultiPins().get(0));
		Workbench.menu(editor, "Pin Mode");
		Workbench.selectInTree(editor, control.getSerials().get(0));
		Workbench.menu(editor, "Write");
		StepperMotor motor = control.getStepperMotors().get(0);
		Workbench.selectInTree(editor, motor);
		Workbench.menu(editor, "Motor Control");
		assertEquals("MultiPIN", control.getMultiPins().get(0).getName());
		editor.doSave(new NullProgressMonitor());

		Workbench.tree(editor).expandAll();
		List<Object> shown = new ArrayList<Object>();
		collect(Workbench.tree(editor).getTree().getItems(), shown);
		for (Object element : shown) {
			Workbench.selectInTree(editor, element);
			// Selecting any page must not write its widget values back into the model; the
			// element's toString names the element that made the editor dirty.
			assertFalse(element.toString(), editor.isDirty());
		}
		assertNull(control.getSerials().get(0).getWrites().get(0).getMessage());
		Workbench.selectInTree(editor, motor.getMotorControls().get(0));
		assertEquals("0", Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getMotorControl_Revolution()).getText());
		assertEquals(0, motor.getMotorControls().get(0).getRevolution());

		// however often the control was selected, an edit of its name runs once
		Workbench.selectInTree(editor, control);
		// A one-element array lets the anonymous adapter count notifications, because it may only
		// capture effectively final locals.
		final int[] nameSets = new int[1];
		control.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				if (notification.getFeature() == PI4JModelPackage.eINSTANCE.getControl_Name()) {
					nameSets[0]++;
				}
			}
		});
		Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getControl_Name()).setText("Blinker");
		// The control was selected several times above and once more here; any page listener from
		// an earlier selection that also set the name would push the count above 1.
		assertEquals(1, nameSets[0]);
	}

	@Test
	public void clearingAnIntegerFieldKeepsItsNumber() {
		// an exception in a modify listener is only logged by the workbench: collect it here
		Display display = Display.getCurrent();
		// The previous handler is restored in the finally block, so later code on this display
		// gets the usual handling again.
		Consumer<RuntimeException> handler = display.getRuntimeExceptionHandler();
		List<RuntimeException> thrown = new ArrayList<RuntimeException>();
		display.setRuntimeExceptionHandler(thrown::add);
		try {
			clearIntegerFields();
		} finally {
			display.setRuntimeExceptionHandler(handler);
		}
		// Comparing the list's string form makes a failure print the exceptions that were
		// collected.
		assertEquals("[]", thrown.toString());
	}

	/**
	 * For each integer field, clearing the text must leave the last number in the model: the
	 * board's 40 pins stay 40 after clearing and become 26 once "26" is typed, and each listed
	 * field keeps 7 after "7" is typed and then cleared.
	 */
	private void clearIntegerFields() {
		Workbench.selectInTree(editor, board);
		Text pins = Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getBoard_NoOfPins());
		pins.setText("");
		assertEquals(40, board.getNoOfPins());
		pins.setText("26");
		assertEquals(26, board.getNoOfPins());

		Workbench.selectInTree(editor, control);
		Workbench.menu(editor, "Serial");
		Workbench.menu(editor, "Stepper Motor");
		Workbench.selectInTree(editor, control.getStepperMotors().get(0));
		Workbench.menu(editor, "Motor Control");
		// Each row pairs a model element with one integer attribute; the element is selected so
		// that the details widget for that attribute is visible.
		Object[][] fields = { { control.getSerials().get(0), PI4JModelPackage.eINSTANCE.getSerial_Delay() },
				{ control.getSerials().get(0), PI4JModelPackage.eINSTANCE.getSerial_PortNo() },
				{ control.getStepperMotors().get(0), PI4JModelPackage.eINSTANCE.getStepperMotor_NoOfPins() },
				{ control.getStepperMotors().get(0).getMotorControls().get(0), PI4JModelPackage.eINSTANCE.getMotorControl_Steps() } };
		for (Object[] field : fields) {
			EObject element = (EObject) field[0];
			EAttribute attribute = (EAttribute) field[1];
			Workbench.selectInTree(editor, element);
			Text text = Workbench.widget(editor, Text.class, attribute);
			text.setText("7");
			text.setText("");
			assertEquals(attribute.getName(), 7, element.eGet(attribute));
		}
	}

	@Test
	public void pinDiagramFollowsTheModel() {
		PinBoardFigure diagram = new PinBoardFigure(board);
		assertEquals(40, diagram.getChildren().size());
		// Setting bounds and then validating runs the layout, so the children get sizes; a width
		// above 10 shows that pin 40, the last pin, still gets room in 620 pixels.
		diagram.setBounds(new Rectangle(10, 10, 620, 75));
		diagram.validate();
		assertTrue(pin(diagram, 40).getBounds().width > 10);
		assertEquals(ColorConstants.black, pin(diagram, 9).getBackgroundColor());
		assertEquals(ColorConstants.red, pin(diagram, 1).getBackgroundColor());
		// Colours come from the template's model, in which the output pin is 12 and the input pin
		// is 13.
		assertEquals(ColorConstants.yellow, pin(diagram, 12).getBackgroundColor());
		assertEquals(ColorConstants.green, pin(diagram, 11).getBackgroundColor());

		OutputPINConfiguration led = control.getOutputPins().get(0);
		for (PIN pin : board.getPins()) {
			if (pin.getPinno() == 11) {
				led.setPin(pin);
			}
		}
		// The same figure, neither rebuilt nor validated again, swaps its colours once the output
		// uses pin 11 instead of pin 12.
		assertEquals(ColorConstants.yellow, pin(diagram, 11).getBackgroundColor());
		assertEquals(ColorConstants.green, pin(diagram, 12).getBackgroundColor());
	}

	@Test
	public void integerFieldsTakeDigitsOnly() {
		Workbench.selectInTree(editor, board);
		Text pins = Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getBoard_NoOfPins());
		// A letter is refused by the integer field, and because type only runs the listeners, the
		// text and the model both keep 40.
		assertFalse(type(pins, 'a'));
		assertEquals("40", pins.getText());
		assertEquals(40, board.getNoOfPins());
		assertTrue(type(pins, '4'));

		Text name = Workbench.widget(editor, Text.class, PI4JModelPackage.eINSTANCE.getBoard_Name());
		assertTrue(type(name, 'a'));
		// The name field takes letters but refuses a plus sign.
		assertFalse(type(name, '+'));
	}

	@Test
	public void pinCombosOfferFreePinsAndTheOwnPin() {
		Workbench.selectInTree(editor, control.getOutputPins().get(0));
		List<String> offered = Arrays.asList(Workbench.widget(editor, Combo.class,
				PI4JModelPackage.eINSTANCE.getOutputPINConfiguration_Pin()).getItems());
		// Combo items have the form name:number; the offered list is the failure message so that a
		// miss shows every item.
		assertTrue(offered.toString(), offered.contains("GPIO_01:12"));
		assertTrue(offered.contains("GPIO_00:11"));
		// Pin 13 belongs to the input pin, so the output's combo leaves it out; the input's combo
		// likewise leaves out the output's pin 12.
		assertFalse(offered.contains("GPIO_02:13"));

		Workbench.selectInTree(editor, control.getInputPins().get(0));
		offered = Arrays.asList(Workbench.widget(editor, Combo.class,
				PI4JModelPackage.eINSTANCE.getInputPINConfiguration_Pin()).getItems());
		assertTrue(offered.contains("GPIO_02:13"));
		assertFalse(offered.contains("GPIO_01:12"));
	}

	/** Sends the verify event of one typed character; answers whether the field takes it. */
	private static boolean type(Text text, char character) {
		// A verify listener refuses the character by setting doit to false, which is why doit
		// starts as true. Only the listeners run, so the widget's text is not changed either way.
		Event event = new Event();
		event.character = character;
		event.text = Character.toString(character);
		event.doit = true;
		text.notifyListeners(SWT.Verify, event);
		return event.doit;
	}

	/**
	 * Finds a pin's child figure by its tooltip Label, whose text is the pin number; every child
	 * is expected to have such a tooltip, and a missing pin fails the test.
	 */
	private static IFigure pin(PinBoardFigure diagram, int pinNo) {
		for (Object child : diagram.getChildren()) {
			IFigure figure = (IFigure) child;
			if (((Label) figure.getToolTip()).getText().equals(Integer.toString(pinNo))) {
				return figure;
			}
		}
		throw new AssertionError("no pin " + pinNo);
	}

	/**
	 * Adds each item's data before its children's data, which gives depth-first preorder; only
	 * items the tree has already created are visited.
	 */
	private static void collect(TreeItem[] items, List<Object> shown) {
		for (TreeItem item : items) {
			shown.add(item.getData());
			collect(item.getItems(), shown);
		}
	}
}
