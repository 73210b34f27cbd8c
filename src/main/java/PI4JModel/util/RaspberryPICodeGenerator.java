/*
 * Turns one Control of the PI4J model into the source text of a Java class whose main method
 * drives a Raspberry Pi through PI4J. generate resets the shared fields, then helpers write
 * statements into body and add each import those statements need. Every output with a pin, motor
 * pins included, is provisioned first and its variable recorded in outputVariables, so that later
 * input triggers, state sequences and stepper motors can refer to it. Listeners and triggers set
 * waitForEvents, which appends a keep-alive loop. The class text is assembled last, once the
 * import set is complete.
 */
package PI4JModel.util;

import PI4JModel.Control;
import PI4JModel.InputPINConfiguration;
import PI4JModel.MotorControl;
import PI4JModel.MultiPINConfiguration;
import PI4JModel.OutputPINConfiguration;
import PI4JModel.PULL_SELECT_ENUM;
import PI4JModel.PinMode;
import PI4JModel.PinState;
import PI4JModel.PulseTrigger;
import PI4JModel.Serial;
import PI4JModel.SetTrigger;
import PI4JModel.StepperMotor;
import PI4JModel.SyncTrigger;
import PI4JModel.Trigger;
import PI4JModel.Write;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Generates the PI4J source of one Java class per Control: a main method that provisions every
 * configured pin through the GpioController and drives it as the model says. Configurations
 * without a pin are left out.
 */
public class RaspberryPICodeGenerator {
	// Steps of one revolution of the common 28BYJ-48 stepper motor; the model holds no such value
	private static final int STEPS_PER_REVOLUTION = 2038;

	/**
	 * Fully qualified names to import; a TreeSet drops the duplicates that many helpers add and
	 * emits them in sorted order.
	 */
	private Set<String> imports;
	/**
	 * Statements of the generated main method, written by line() in generation order.
	 */
	private StringBuilder body;
	// Variable name of each provisioned output configuration, for the triggers that drive it
	private Map<OutputPINConfiguration, String> outputVariables;
	/**
	 * Set once any listener or trigger is emitted, so the generated program keeps running instead
	 * of returning from main.
	 */
	private boolean waitForEvents;

	/**
	 * All four fields are reset here, so one generator instance can be reused for several
	 * controls, such as one call per control of a board.
	 */
	public String generate(Control control) {
		imports = new TreeSet<String>();
		body = new StringBuilder();
		outputVariables = new HashMap<OutputPINConfiguration, String>();
		waitForEvents = false;
		imports.add("com.pi4j.io.gpio.GpioController");
		imports.add("com.pi4j.io.gpio.GpioFactory");

		// Declared first because every provisioning statement written after it calls methods on
		// gpio.
		line(2, "final GpioController gpio = GpioFactory.getInstance();");
		// The counter advances even for configurations that provisionOutput skips, so names can
		// have gaps: outputs [LED with a pin, Unwired without] give outputPin0 and no outputPin1
		// at all.
		int i = 0;
		for (OutputPINConfiguration output : control.getOutputPins()) {
			provisionOutput(output, "outputPin" + i++);
		}
		i = 0;
		// Motor pins are provisioned here, before inputs, so they are already in outputVariables
		// when generateStepperMotor collects them.
		for (StepperMotor motor : control.getStepperMotors()) {
			int j = 0;
			for (OutputPINConfiguration output : motor.getOutputPins()) {
				// Names such as motor0Pin2 use the motor index i, which the loop below restarts
				// from zero so that the motor variables line up with these pin names.
				provisionOutput(output, "motor" + i + "Pin" + j++);
			}
			i++;
		}
		i = 0;
		for (InputPINConfiguration input : control.getInputPins()) {
			generateInput(input, "inputPin" + i++);
		}
		i = 0;
		for (MultiPINConfiguration multi : control.getMultiPins()) {
			generateMultiPin(multi, "multiPin" + i++);
		}
		// State sequences come after every provisioning, trigger and listener, so triggers are
		// registered before the outputs start changing.
		for (OutputPINConfiguration output : control.getOutputPins()) {
			generatePinStates(output);
		}
		i = 0;
		for (Serial serial : control.getSerials()) {
			generateSerial(serial, "serial" + i++);
		}
		i = 0;
		// Same list and same restart of the counter as the provisioning loop above, so motor index
		// i here matches the prefix of its pin variables.
		for (StepperMotor motor : control.getStepperMotors()) {
			generateStepperMotor(motor, "motor" + i++);
		}
		// Emitted after all other statements so the state sequences, serial writes and motor moves
		// run before the program waits for events.
		if (waitForEvents) {
			line(2, "// keep running to receive the pin events");
			line(2, "boolean running = true;");
			line(2, "while (running) {");
			line(3, "Thread.sleep(500);");
			line(2, "}");
		}
		// Written after everything else so that gpio.shutdown() is the final statement of main.
		if (control.isShutdown()) {
			line(2, "gpio.shutdown();");
		}

		// The header is built only now because the body helpers keep adding imports while
		// generating.
		StringBuilder code = new StringBuilder();
		for (String name : imports) {
			code.append("import ").append(name).append(";\n");
		}
		code.append("\n/**\n * Generated from the PI4J configuration of control ")
				.append(control.getName()).append(".\n */\n");
		// The control name is used unchanged as the class name, so the file it goes into must
		// carry the same name.
		code.append("public class ").append(control.getName()).append(" {\n\n");
		code.append("\tpublic static void main(String[] args) throws Exception {\n");
		code.append(body);
		code.append("\t}\n}\n");
		return code.toString();
	}

	/**
	 * Writes the declaration of one output pin, always starting at PinState.LOW, and registers its
	 * variable for later lookups.
	 */
	private void provisionOutput(OutputPINConfiguration output, String variable) {
		// Without a pin nothing is written and nothing is registered, so its states, the triggers
		// aimed at it and its motor coil are all skipped later.
		if (output.getPin() == null) {
			return;
		}
		imports.add("com.pi4j.io.gpio.GpioPinDigitalOutput");
		imports.add("com.pi4j.io.gpio.PinState");
		imports.add("com.pi4j.io.gpio.RaspiPin");
		outputVariables.put(output, variable);
		// The pin constant is the model pin's name, such as RaspiPin.GPIO_01; the display name
		// falls back to the variable when the configuration has no name.
		line(2, "final GpioPinDigitalOutput " + variable + " = gpio.provisionDigitalOutputPin(RaspiPin."
				+ output.getPin().getName() + ", " + quote(name(output.getName(), variable)) + ", PinState.LOW);");
		// The shutdown option is optional; when present it passes its unexport flag and the state
		// literal the pin takes on shutdown.
		if (output.getShutDownOption() != null) {
			line(2, variable + ".setShutdownOptions(" + output.getShutDownOption().isUnexport() + ", PinState."
					+ output.getShutDownOption().getPinState().getLiteral() + ");");
		}
	}

	/**
	 * Plays the configured states in list order, each followed by its delay.
	 */
	private void generatePinStates(OutputPINConfiguration output) {
		String variable = outputVariables.get(output);
		// Only outputs that provisionOutput registered have a variable; a pinless output gets no
		// statements.
		if (variable == null) {
			return;
		}
		// Example: states LOW with delay 100 and HIGH with delay 200 give setState(LOW), a print,
		// Thread.sleep(100), setState(HIGH), a print, Thread.sleep(200).
		for (PinState pinState : output.getPinStates()) {
			line(2, variable + ".setState(PinState." + pinState.getPinState().getLiteral() + ");");
			line(2, "System.out.println(\"" + escape(name(output.getName(), variable)) + " set to \" + "
					+ variable + ".getState());");
			sleep(pinState.getDelay());
		}
	}

	/**
	 * Declares one input pin with its pull resistance, then attaches its listener, callback and
	 * the triggers that act on outputs.
	 */
	private void generateInput(InputPINConfiguration input, String variable) {
		if (input.getPin() == null) {
			return;
		}
		imports.add("com.pi4j.io.gpio.GpioPinDigitalInput");
		imports.add("com.pi4j.io.gpio.RaspiPin");
		line(2, "final GpioPinDigitalInput " + variable + " = gpio.provisionDigitalInputPin(RaspiPin."
				+ input.getPin().getName() + ", " + quote(name(input.getName(), variable)) + ", "
				+ pullResistance(input.getPullSelect()) + ");");
		generateEvents(variable, input.isPinListener(), input.isCallBackTrigger());
		for (Trigger trigger : input.getTriggers()) {
			// A trigger whose output pin was never provisioned finds no variable here.
			String target = outputVariables.get(trigger.getOutputPin());
			if (target == null) {
				// Skipping here also leaves waitForEvents untouched, so a trigger aimed only at an
				// unwired output does not keep the program running.
				continue;
			}
			if (trigger instanceof SetTrigger) {
				imports.add("com.pi4j.io.gpio.trigger.GpioSetStateTrigger");
				// A set trigger fires when the input goes HIGH and sets the target output to the
				// configured state.
				line(2, variable + ".addTrigger(new GpioSetStateTrigger(PinState.HIGH, " + target + ", PinState."
						+ ((SetTrigger) trigger).getPinState().getLiteral() + "));");
			} else if (trigger instanceof PulseTrigger) {
				imports.add("com.pi4j.io.gpio.trigger.GpioPulseStateTrigger");
				// Arguments are the state the input must reach, the target output and the pulse
				// length taken from the trigger's delay; for example LOW, outputPin0, 300.
				line(2, variable + ".addTrigger(new GpioPulseStateTrigger(PinState."
						+ ((PulseTrigger) trigger).getPinState().getLiteral() + ", " + target + ", "
						+ ((PulseTrigger) trigger).getDelay() + "));");
			} else if (trigger instanceof SyncTrigger) {
				imports.add("com.pi4j.io.gpio.trigger.GpioSyncStateTrigger");
				line(2, variable + ".addTrigger(new GpioSyncStateTrigger(" + target + "));");
			}
			waitForEvents = true;
		}
	}

	/**
	 * Declares a pin that can switch between modes, starting in its first configured mode, and
	 * then writes each configured mode change in order.
	 */
	private void generateMultiPin(MultiPINConfiguration multi, String variable) {
		if (multi.getPin() == null) {
			return;
		}
		imports.add("com.pi4j.io.gpio.GpioPinDigitalMultipurpose");
		imports.add("com.pi4j.io.gpio.PinMode");
		imports.add("com.pi4j.io.gpio.RaspiPin");
		// With no modes configured the pin starts as DIGITAL_INPUT and the loop below writes
		// nothing.
		String firstMode = multi.getPinModes().isEmpty() ? "DIGITAL_INPUT"
				: multi.getPinModes().get(0).getPinMode().getLiteral();
		line(2, "final GpioPinDigitalMultipurpose " + variable + " = gpio.provisionDigitalMultipurposePin(RaspiPin."
				+ multi.getPin().getName() + ", " + quote(name(multi.getName(), variable)) + ", PinMode."
				+ firstMode + ", " + pullResistance(multi.getPullSelect()) + ");");
		generateEvents(variable, multi.isPinListener(), multi.isCallBackTrigger());
		// The first mode is set again here even though it was used for provisioning; example modes
		// [DIGITAL_OUTPUT, DIGITAL_INPUT] give setMode(DIGITAL_OUTPUT) then
		// setMode(DIGITAL_INPUT).
		for (PinMode pinMode : multi.getPinModes()) {
			line(2, variable + ".setMode(PinMode." + pinMode.getPinMode().getLiteral() + ");");
			line(2, "System.out.println(\"" + escape(name(multi.getName(), variable)) + " mode set to \" + "
					+ variable + ".getMode());");
		}
	}

	/**
	 * Shared by input and multipurpose pins; each of the two flags adds an anonymous handler that
	 * prints the pin's new state.
	 */
	private void generateEvents(String variable, boolean pinListener, boolean callBackTrigger) {
		if (pinListener) {
			imports.add("com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent");
			imports.add("com.pi4j.io.gpio.event.GpioPinListenerDigital");
			// The listener prints each state change of the pin it is added to.
			line(2, variable + ".addListener(new GpioPinListenerDigital() {");
			line(3, "@Override");
			line(3, "public void handleGpioPinDigitalStateChangeEvent(GpioPinDigitalStateChangeEvent event) {");
			line(4, "System.out.println(event.getPin() + \" changed to \" + event.getState());");
			line(3, "}");
			line(2, "});");
			waitForEvents = true;
		}
		// The callback trigger prints the pin and its current state through a Callable that
		// returns null.
		if (callBackTrigger) {
			imports.add("com.pi4j.io.gpio.trigger.GpioCallbackTrigger");
			imports.add("java.util.concurrent.Callable");
			line(2, variable + ".addTrigger(new GpioCallbackTrigger(new Callable<Void>() {");
			line(3, "@Override");
			line(3, "public Void call() throws Exception {");
			line(4, "System.out.println(" + variable + " + \" callback to \" + " + variable + ".getState());");
			line(4, "return null;");
			line(3, "}");
			line(2, "}));");
			waitForEvents = true;
		}
	}

	/**
	 * Opens the serial device named by the port number, writes every message with its delay and
	 * repeats the whole block while the continuous flag is true.
	 */
	private void generateSerial(Serial serial, String variable) {
		imports.add("com.pi4j.io.serial.SerialFactory");
		line(2, "final com.pi4j.io.serial.Serial " + variable + " = SerialFactory.createInstance();");
		// Port number 0 gives /dev/ttyAMA0; the baud rate is fixed at 38400.
		line(2, variable + ".open(\"/dev/ttyAMA" + serial.getPortNo() + "\", 38400);");
		line(2, "boolean " + variable + "Continous = " + serial.isCommunicateContinous() + ";");
		// A do-while loop, so the writes run once even when communication is not continuous.
		line(2, "do {");
		for (Write write : serial.getWrites()) {
			// A null message is written as an empty string.
			String message = write.getMessage() == null ? "" : write.getMessage();
			line(3, variable + ".write(" + quote(message) + ");");
			// The whole printed text goes through quote, so quotes in a message are escaped as
			// well; say "bye" becomes say \"bye\" in the source.
			line(3, "System.out.println(" + quote("Written to " + name(serial.getName(), variable) + ": " + message) + ");");
			// Indent 3 keeps the sleep inside the do-while block.
			sleep(serial.getDelay(), 3);
		}
		line(2, "} while (" + variable + "Continous);");
		line(2, variable + ".close();");
	}

	/**
	 * Builds a stepper motor from its provisioned pins with a one-coil-at-a-time sequence, then
	 * runs each motor control in order.
	 */
	private void generateStepperMotor(StepperMotor motor, String variable) {
		StringBuilder pins = new StringBuilder();
		StringBuilder sequence = new StringBuilder();
		int coils = 0;
		for (OutputPINConfiguration output : motor.getOutputPins()) {
			// Only provisioned pins take part; with four wired pins the sequence is 0b1, 0b10,
			// 0b100, 0b1000 and the pin array lists motor0Pin0 to motor0Pin3.
			if (outputVariables.containsKey(output)) {
				String separator = coils == 0 ? "" : ", ";
				pins.append(separator).append(outputVariables.get(output));
				// One coil energised at a time, in pin order
				sequence.append(separator).append("(byte) 0b").append(Integer.toBinaryString(1 << coils++));
			}
		}
		// A motor with no provisioned pin produces no statements at all.
		if (coils == 0) {
			return;
		}
		imports.add("com.pi4j.component.motor.impl.GpioStepperMotorComponent");
		// GpioPinDigitalOutput is already imported here, because provisionOutput adds it for every
		// pin counted in coils.
		line(2, "final GpioStepperMotorComponent " + variable
				+ " = new GpioStepperMotorComponent(new GpioPinDigitalOutput[] { " + pins + " });");
		line(2, variable + ".setStepSequence(new byte[] { " + sequence + " });");
		line(2, variable + ".setStepsPerRevolution(" + STEPS_PER_REVOLUTION + ");");
		// Each control sets the step interval and prints its name before moving.
		for (MotorControl motorControl : motor.getMotorControls()) {
			String control = motorControl.getControl().getLiteral();
			line(2, variable + ".setStepInterval(" + motorControl.getTimeInterval() + ");");
			line(2, "System.out.println(\"" + escape(name(motor.getName(), variable)) + " " + control + "\");");
			// STOP halts the motor and waits its delay; the step, rotate and run statements below
			// are not written for it.
			if (control.equals("STOP")) {
				line(2, variable + ".stop();");
				sleep(motorControl.getDelay());
				continue;
			}
			// REVERSE negates the step and revolution counts; any control other than STOP or
			// REVERSE runs forward.
			String sign = control.equals("REVERSE") ? "-" : "";
			// Each nonzero field adds its own statement; FORWARD with steps 10, revolution 1 and
			// delay 20 gives step(10), rotate(1), forward(20), and REVERSE gives step(-10),
			// rotate(-1), reverse(20).
			if (motorControl.getSteps() != 0) {
				line(2, variable + ".step(" + sign + motorControl.getSteps() + ");");
			}
			if (motorControl.getRevolution() != 0) {
				line(2, variable + ".rotate(" + sign + motorControl.getRevolution() + ");");
			}
			if (motorControl.getDelay() != 0) {
				line(2, variable + "." + (sign.isEmpty() ? "forward" : "reverse") + "(" + motorControl.getDelay() + ");");
			}
		}
		// A final stop after all motor controls when the motor is marked to stop.
		if (motor.isStop()) {
			line(2, variable + ".stop();");
		}
	}

	/**
	 * Maps the model's pull selection to the PI4J constant and adds its import, since each caller
	 * uses the constant in a statement.
	 */
	private String pullResistance(PULL_SELECT_ENUM pullSelect) {
		imports.add("com.pi4j.io.gpio.PinPullResistance");
		if (pullSelect == PULL_SELECT_ENUM.PULL_UP) {
			return "PinPullResistance.PULL_UP";
		} else if (pullSelect == PULL_SELECT_ENUM.PULL_DOWN) {
			return "PinPullResistance.PULL_DOWN";
		}
		// Reached for a null selection and any value other than PULL_UP or PULL_DOWN.
		return "PinPullResistance.OFF";
	}

	private void sleep(int delay) {
		sleep(delay, 2);
	}

	/**
	 * A delay of zero or less writes nothing, so states without a delay follow one another
	 * directly.
	 */
	private void sleep(int delay, int indent) {
		if (delay > 0) {
			line(indent, "Thread.sleep(" + delay + ");");
		}
	}

	/**
	 * Indent 2 places a statement directly inside the generated main method, which sits inside the
	 * class.
	 */
	private void line(int indent, String text) {
		for (int i = 0; i < indent; i++) {
			body.append('\t');
		}
		body.append(text).append('\n');
	}

	/**
	 * Falls back to the variable name for null or empty names, so printed and provisioned names
	 * are never blank.
	 */
	private static String name(String name, String variable) {
		return name == null || name.isEmpty() ? variable : name;
	}

	private static String quote(String text) {
		return "\"" + escape(text) + "\"";
	}

	/**
	 * Backslashes are doubled before quotes are escaped; the other order would double the
	 * backslash just added before each quote.
	 */
	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
