/*
 * Checks code generation from three sides: through the editor's Generate Code menu, by building
 * the project and reading its Java error markers, and by running a generated program in a separate
 * JVM on PI4J's simulated platform. One test also calls the generator directly and checks the
 * order and content of the generated text. everything() builds one control holding each kind of
 * element, including an unwired output, an unwired trigger target and a pinless input, so that the
 * skipping rules are exercised too.
 */
package org.jallazo.pi4j.codegen.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;

import PI4JModel.Board;
import PI4JModel.Control;
import PI4JModel.InputPINConfiguration;
import PI4JModel.MOTOR_CONTROL_ENUM;
import PI4JModel.MotorControl;
import PI4JModel.MultiPINConfiguration;
import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelFactory;
import PI4JModel.PIN;
import PI4JModel.PIN_MODE_ENUM;
import PI4JModel.PIN_STATE_ENUM;
import PI4JModel.PULL_SELECT_ENUM;
import PI4JModel.PinMode;
import PI4JModel.PinState;
import PI4JModel.PulseTrigger;
import PI4JModel.Serial;
import PI4JModel.SetTrigger;
import PI4JModel.ShutDownOption;
import PI4JModel.StepperMotor;
import PI4JModel.SyncTrigger;
import PI4JModel.Write;
import PI4JModel.util.RaspberryPICodeGenerator;

public class GenerateCodeTest {
	private static final PI4JModelFactory FACTORY = PI4JModelFactory.eINSTANCE;

	@Test
	public void generatedTemplateProgramBuildsAndRunsOnTheSimulatedPlatform() throws Exception {
		// The template argument gives a project with TurnOnLED.picfg and its control, which the
		// menu turns into src/TurnOnLED.java.
		IProject project = Workbench.createProject("GenerateLED", "Raspberry PI 2", "Turn On a LED");
		IEditorPart editor = Workbench.open(project.getFile("TurnOnLED.picfg"));
		Workbench.selectInTree(editor, Workbench.board(editor));
		Workbench.menu(editor, "Generate Code");

		assertTrue(project.getFile("src/TurnOnLED.java").exists());
		// An empty list prints as [], so any error marker fails the test and shows its file and
		// message.
		assertEquals("[]", buildErrors(project).toString());
		assertTrue(project.getFile("bin/TurnOnLED.class").exists());

		String root = project.getLocation().toOSString();
		// Runs the compiled class with the test's own Java runtime, the simulated platform
		// property, and a classpath of the project's bin folder plus both PI4J jars from its lib
		// folder.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dpi4j.platform=simulated", "-cp", root + "/bin" + File.pathSeparator + root
						+ "/lib/pi4j-core.jar" + File.pathSeparator + root + "/lib/pi4j-device.jar",
				"TurnOnLED");
		// Merging stderr into stdout makes the assertion message below show any stack trace of the
		// program.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		// waitFor returns false after 60 seconds if the process has not ended.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		try (InputStream out = process.getInputStream()) {
			String output = new String(out.readAllBytes());
			// The text comes from generatePinStates, which prints the output's name, set to, and
			// its state, here LED and HIGH.
			assertTrue(output, output.contains("LED set to HIGH"));
		}
		assertEquals(0, process.exitValue());
	}

	@Test
	public void everyKindOfElementCompilesAndEachControlGetsItsFile() throws Exception {
		IProject project = Workbench.createProject("GenerateAll", "Raspberry PI 2", null);
		IEditorPart editor = Workbench.open(project.getFile("pi4j.picfg"));
		Board board = Workbench.board(editor);
		board.getControls().add(everything(board));
		Control second = FACTORY.createControl();
		second.setName("Second");
		board.getControls().add(second);

		Workbench.selectInTree(editor, board);
		Workbench.menu(editor, "Generate Code");

		assertTrue(project.getFile("src/Everything.java").exists());
		assertTrue(project.getFile("src/Second.java").exists());
		assertEquals("[]", buildErrors(project).toString());
		// Only the Everything class is checked for its compiled output.
		assertTrue(project.getFile("bin/Everything.class").exists());
	}

	@Test
	public void statesAndModesKeepTheirOrderAndUnwiredConfigurationsAreLeftOut() {
		Board board = Workbench.load(Workbench.createProject("GenerateRules", "Raspberry PI 2", null)
				.getFile("pi4j.picfg"));
		String code = new RaspberryPICodeGenerator().generate(everything(board));

		// The LED's states LOW with delay 100 and HIGH with delay 200 must appear as LOW, sleep
		// 100, HIGH, sleep 200 in that order.
		assertTrue(code.indexOf("setState(PinState.LOW)") < code.indexOf("Thread.sleep(100)"));
		assertTrue(code.indexOf("Thread.sleep(100)") < code.indexOf("setState(PinState.HIGH)"));
		assertTrue(code.indexOf("setState(PinState.HIGH)") < code.indexOf("Thread.sleep(200)"));
		// The multipurpose pin's modes must appear in the order they were added.
		assertTrue(code.indexOf("setMode(PinMode.DIGITAL_OUTPUT)") < code.indexOf("setMode(PinMode.DIGITAL_INPUT)"));
		assertTrue(code.contains("\"Button\", PinPullResistance.PULL_UP"));
		assertTrue(code.contains("new GpioSetStateTrigger(PinState.HIGH, outputPin0, PinState.HIGH)"));
		// The pulse trigger's state is never set in everything(), and the expected literal is LOW.
		assertTrue(code.contains("new GpioPulseStateTrigger(PinState.LOW, outputPin0, 300)"));
		assertTrue(code.contains("new GpioSyncStateTrigger(outputPin0)"));
		// Unwired has no pin, so neither its declaration, its state nor the sync trigger aimed at
		// it may appear.
		assertFalse(code, code.contains("Unwired"));
		// Unwired would have taken outputPin1; the counter skips it without writing any
		// declaration.
		assertFalse(code.contains("outputPin1"));
		// The input without a pin must leave no declaration either.
		assertFalse(code.contains("Floating"));
	}

	/** One control holding every kind of element the model lets it hold. */
	private static Control everything(Board board) {
		// Shutdown is on so that the generated program ends with gpio.shutdown().
		Control control = FACTORY.createControl();
		control.setName("Everything");
		control.setShutdown(true);

		OutputPINConfiguration led = output("LED", pin(board, "GPIO_01"));
		led.getPinStates().add(state(PIN_STATE_ENUM.LOW, 100));
		led.getPinStates().add(state(PIN_STATE_ENUM.HIGH, 200));
		// Only unexport is set on the shutdown option.
		ShutDownOption option = FACTORY.createShutDownOption();
		option.setUnexport(true);
		led.setShutDownOption(option);
		control.getOutputPins().add(led);
		// An output without a pin, whose HIGH state must not be generated.
		OutputPINConfiguration unwired = output("Unwired", null);
		unwired.getPinStates().add(state(PIN_STATE_ENUM.HIGH, 0));
		control.getOutputPins().add(unwired);

		// Listener and callback are both on, so the program gets its keep-alive loop.
		InputPINConfiguration button = FACTORY.createInputPINConfiguration();
		button.setName("Button");
		button.setPin(pin(board, "GPIO_02"));
		button.setPullSelect(PULL_SELECT_ENUM.PULL_UP);
		button.setPinListener(true);
		button.setCallBackTrigger(true);
		SetTrigger set = FACTORY.createSetTrigger();
		set.setOutputPin(led);
		set.setPinState(PIN_STATE_ENUM.HIGH);
		PulseTrigger pulse = FACTORY.createPulseTrigger();
		pulse.setOutputPin(led);
		pulse.setDelay(300);
		SyncTrigger sync = FACTORY.createSyncTrigger();
		sync.setOutputPin(led);
		// A trigger aimed at the pinless output, which the generator must skip.
		SyncTrigger toUnwired = FACTORY.createSyncTrigger();
		toUnwired.setOutputPin(unwired);
		button.getTriggers().addAll(List.of(set, pulse, sync, toUnwired));
		control.getInputPins().add(button);
		// An input with a name but no pin.
		InputPINConfiguration floating = FACTORY.createInputPINConfiguration();
		floating.setName("Floating");
		control.getInputPins().add(floating);

		// Only the callback is enabled on the multipurpose pin.
		MultiPINConfiguration multi = FACTORY.createMultiPINConfiguration();
		multi.setName("Multi");
		multi.setPin(pin(board, "GPIO_03"));
		multi.setCallBackTrigger(true);
		for (PIN_MODE_ENUM mode : new PIN_MODE_ENUM[] { PIN_MODE_ENUM.DIGITAL_OUTPUT, PIN_MODE_ENUM.DIGITAL_INPUT }) {
			PinMode pinMode = FACTORY.createPinMode();
			pinMode.setPinMode(mode);
			multi.getPinModes().add(pinMode);
		}
		control.getMultiPins().add(multi);

		Serial serial = FACTORY.createSerial();
		serial.setName("Console");
		serial.setDelay(50);
		serial.setCommunicateContinous(true);
		// The second message contains quotes, so the compiled result also checks the escaping of
		// written and printed text.
		for (String message : new String[] { "hello", "say \"bye\"" }) {
			Write write = FACTORY.createWrite();
			write.setMessage(message);
			serial.getWrites().add(write);
		}
		control.getSerials().add(serial);

		StepperMotor motor = FACTORY.createStepperMotor();
		motor.setName("Motor");
		motor.setNoOfPins(4);
		motor.setStop(true);
		// The four coils are provisioned as motor0Pin0 to motor0Pin3 before any input.
		for (String pin : new String[] { "GPIO_04", "GPIO_05", "GPIO_06", "GPIO_07" }) {
			motor.getOutputPins().add(output("Coil" + pin, pin(board, pin)));
		}
		// One motor control per enum value, each with nonzero steps, revolution and delay, so
		// every statement kind the generator writes for a motor is compiled.
		for (MOTOR_CONTROL_ENUM direction : MOTOR_CONTROL_ENUM.VALUES) {
			MotorControl motorControl = FACTORY.createMotorControl();
			motorControl.setControl(direction);
			motorControl.setTimeInterval(2);
			motorControl.setSteps(10);
			motorControl.setRevolution(1);
			motorControl.setDelay(20);
			motor.getMotorControls().add(motorControl);
		}
		control.getStepperMotors().add(motor);
		return control;
	}

	private static OutputPINConfiguration output(String name, PIN pin) {
		OutputPINConfiguration output = FACTORY.createOutputPINConfiguration();
		output.setName(name);
		output.setPin(pin);
		return output;
	}

	private static PinState state(PIN_STATE_ENUM value, int delay) {
		PinState state = FACTORY.createPinState();
		state.setPinState(value);
		state.setDelay(delay);
		return state;
	}

	/**
	 * Finds a pin of the loaded board by name and fails the test with an AssertionError when the
	 * board has no such pin.
	 */
	private static PIN pin(Board board, String name) {
		for (PIN pin : board.getPins()) {
			if (pin.getName().equals(name)) {
				return pin;
			}
		}
		throw new AssertionError("no pin " + name);
	}

	/**
	 * Runs a full build and returns each Java problem marker of error severity as file: message;
	 * warnings are ignored and a marker without a severity counts as 0.
	 */
	private static List<String> buildErrors(IProject project) throws Exception {
		project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
		List<String> errors = new ArrayList<String>();
		for (IMarker marker : project.findMarkers(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER, true,
				IResource.DEPTH_INFINITE)) {
			if (marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR) {
				errors.add(marker.getResource().getName() + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
			}
		}
		return errors;
	}
}
