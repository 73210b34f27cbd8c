/*
 * Creates and sets up a new Java project when the wizard finishes, then adds a .picfg board
 * configuration file to it. performFinish reads every choice from the one page built in addPages.
 * It first creates and opens the project, gives it the Java nature and bin, src and lib folders,
 * copies the two bundled PI4J jars into lib, writes a readme and rebuilds the raw classpath. It
 * then either builds a Board model from pin tables chosen by platform name and saves it as XMI, or
 * copies one of five bundled templates. In the template branch, the url field carries the chosen
 * template from the switch to the step that derives the file name.
 */
package org.jallazo.pi4j.codegen.wizards;

import PI4JModel.Board;
import PI4JModel.PI4JModelFactory;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN;
import PI4JModel.PIN_TYPE_ENUM;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates a new PI4J Java project together with a board
 * configuration file.
 */
public class NewPi4JProjectWizard extends Wizard implements INewWizard {
	// Wizard Page used for getting user input
	private PI4JNewProjectWizardPage page;

	// The url of the template file selected by the user
	private URL url;

	/**
	 * Only sets the title; the page that holds all user input is created later, in addPages.
	 */
	public NewPi4JProjectWizard() {
		super();
		setWindowTitle("PI4J New Project Wizard");
	}

	@Override
	public void addPages() {
		// Kept in a field because performFinish reads every user choice from it, so addPages must
		// run first.
		page = new PI4JNewProjectWizardPage();
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// The project handle comes from the page name; project.create below refuses one that
		// already exists.
		IProject project = workspaceRoot.getProject(page.getProjectName());

		try {
			// A failure creating or opening the project is shown on the page, and the wizard stays
			// open without touching the project.
			if (page.createInWorkspace()) {
				// Create project in default locations
				project.create(null);
			} else {
				// Create project in user specified location
				File f = new File(page.getProjectLocation());
				// A description with a location URI puts the project's contents at the user's path
				// instead of under the workspace root.
				IProjectDescription desc = project.getWorkspace()
						.newProjectDescription(project.getName());
				desc.setLocationURI(f.toURI());
				project.create(desc, null);
			}

			// Open up the project
			project.open(null);
		} catch (CoreException e1) {
			e1.printStackTrace();
			page.setErrorMessage(e1.getMessage());
			return false;
		}

		// Create the bin src and lib folder required to configure the project
		// as Java Project
		try {
			// Set the project to java project
			IProjectDescription prjDesc = project.getDescription();
			// Replaces any existing natures with the Java nature alone, which lets JavaCore.create
			// treat the project as a Java project further down.
			prjDesc.setNatureIds(new String[] { JavaCore.NATURE_ID });
			project.setDescription(prjDesc, null);

			// Create the Bin Folder
			IFolder binFolder = project.getFolder("bin");
			// A CoreException from any step in this block, such as a folder that already exists,
			// returns false. The project and any folders made so far are left in place.
			binFolder.create(true, true, null);

			// Create the source Folder
			IFolder srcFolder = project.getFolder("src");
			srcFolder.create(true, true, null);

			// Create the lib folder
			IFolder libFolder = project.getFolder("lib");
			libFolder.create(true, true, null);

			// Copy the PI4J Jars into the projects lib folder
			URL file1 = new URL(
					"platform:/plugin/org.jallazo.coderaspide.codegen/lib/pi4j-core.jar");

			// platform:/plugin URLs resolve to files inside the named plug-in bundle, so the jars
			// are read from the installed plug-in rather than from disk paths.
			URL file2 = new URL(
					"platform:/plugin/org.jallazo.coderaspide.codegen/lib/pi4j-device.jar");

			// Both streams are opened before either file is created; each IFile.create then reads
			// its stream to fill the new jar file.
			URLConnection urlConnection1 = file1.openConnection();
			InputStream is1 = urlConnection1.getInputStream();

			URLConnection urlConnection2 = file2.openConnection();
			InputStream is2 = urlConnection2.getInputStream();

			// Create pi4j-core.jar and pi4j-device.jar
			IFile file_jar1 = libFolder.getFile("pi4j-core.jar");
			// force is true, so the file is written even if the workspace is out of sync with the
			// file system at that path.
			file_jar1.create(is1, true, null);

			IFile file_jar2 = libFolder.getFile("pi4j-device.jar");
			file_jar2.create(is2, true, null);

			// Create a read me file with more details on the generated project
			IFile readMeFile = project.getFile("readme.txt");
			String readmefileContent = "This Project is generated by CodeRasPIde. CodeRasPIde is a Config, Generate, Deploy Tool for RasberryPI."
					+ "\nCodeRasPIde's > New PI4J Project creates the following"
					+ "\n1. A Standard Java Project"
					+ "\n2. A Lib Folder containing the pi4j-core.jar"
					+ "\n3. A Configuration File with .picfg as Extn"
					+ "\n"
					+ "\nNow open the picfg file and configure the Board as required."
					+ "\nSelect the Board, Right Click - Generate Code"
					+ "\nThis would generate the Required Java Source based on PI4J based on the configuration file."
					+ "\nRun/Debug using LaunchPI"
					+ "\n"
					+ "\nThe PIN Diagram Color Code"
					+ "\n- Black : Ground"
					+ "\n- Red   : Power"
					+ "\n- Green : Available GPIO PINs"
					+ "\n- Yellow: GPIO PINs currently in USE"
					+ "\n"
					+ "\nCurrently this Config File is developed to support generation normal GPIO based RasberryPI Code"
					+ "\nWe will soon support Serial, LDC, Multi Mode PIN, I2C etc"
					+ "\n."
					+ "\nThis Project internally using PI4J Jars [www.pi4j.com] for Code Compilation, LaunchPI [http://launchpi.example/] for Remote Deployment from Eclipse into RasberryPI"
					+ "\nThis Project is developed by NORTHWIND & ACME PARTNERS, an Eclipse based Strategy Consulting and Software Development Firm distributed over multiple locations in India and Germany."
					+ "\nFor Support in India write to us support@vendor-one.example "
					+ "\nFor Support in Germany write to us support@vendor-two.example";
			// getBytes uses the platform default charset for the readme text.
			readMeFile.create(new ByteArrayInputStream(readmefileContent
					.getBytes()), true, null);
			// The readme is opened in the active workbench page before the classpath is set, so a
			// later failure still leaves it open.
			IDE.openEditor(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage(), readMeFile);

			// Configure the output location and the classpath
			IJavaProject javaProject = JavaCore.create(project);
			// Compiled classes go to the bin folder made above.
			javaProject.setOutputLocation(binFolder.getFullPath(), null);

			// The entries are collected in a HashSet, so a duplicate entry is kept once and the
			// final classpath order follows set iteration, not the order of the add calls.
			Set<IClasspathEntry> entries = new HashSet<IClasspathEntry>();
			IPath projectFullPath = project.getFullPath();
			List<IClasspathEntry> oldEntries = Arrays.asList(javaProject
					.getRawClasspath());

			// Remove the project dependency from classpath
			IClasspathEntry foundClasspathEntry = null;
			// Finds the entry whose path is the project root, such as a default source entry on
			// the root, and removes it so that src becomes the source folder. If several match,
			// the last one found is removed.
			for (IClasspathEntry iClasspathEntry : oldEntries) {
				if (iClasspathEntry.getPath().equals(projectFullPath)) {
					foundClasspathEntry = iClasspathEntry;
				}
			}
			entries.addAll(oldEntries);
			if (foundClasspathEntry != null) {
				entries.remove(foundClasspathEntry);
			}

			// Get the default JRE
			IPath jreContainerPath = new Path(JavaRuntime.JRE_CONTAINER);
			IVMInstall vmInstall = JavaRuntime.getDefaultVMInstall();
			// Pins the workspace default VM. The container path becomes JRE_CONTAINER followed by
			// the VM type id and then the VM name.
			IPath jrePath = jreContainerPath.append(
					vmInstall.getVMInstallType().getId()).append(
					vmInstall.getName());
			IClasspathEntry jreEntry = JavaCore.newContainerEntry(jrePath);
			entries.add(jreEntry);

			// Add pi4j-core.jar to the build path
			IClasspathEntry jarEntry1 = JavaCore.newLibraryEntry(new Path(file_jar1.getLocation().toOSString()), null, null);
			// The library entry just built uses the jar's absolute file-system location, not its
			// workspace path.
			entries.add(jarEntry1);
			
			// Add pi4j-device.jar to the build path
			IClasspathEntry jarEntry2 = JavaCore.newLibraryEntry(new Path(file_jar2.getLocation().toOSString()), null, null);
			entries.add(jarEntry2);
			
			//Adding the Source Entry
			IClasspathEntry sourceEntry = JavaCore.newSourceEntry(srcFolder.getFullPath());
			// With the root entry removed, src is the project's source entry.
			entries.add(sourceEntry);

			// Set the Java classpath
			javaProject.setRawClasspath(entries
					.toArray(new IClasspathEntry[entries.size()]), null);

		} catch (CoreException e) {
			// Every setup failure ends the same way: the stack trace is printed, the message goes
			// to the page, and the wizard stays open.
			e.printStackTrace();
			page.setErrorMessage(e.getMessage());
			return false;
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			page.setErrorMessage(e1.getMessage());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			page.setErrorMessage(e.getMessage());
			return false;
		}

		// The page selects between a new board built from scratch and a copy of a bundled example.
		if (!page.useExampleTemplate()) {
			// Create a new Platform File based on the Board and open this file
			String boardName = page.getBoardName();

			// An empty file is created first so that piFile has a file-system location for the XMI
			// resource URI. If creation fails, the trace is printed and the board is still built
			// and saved.
			IFile piFile = project.getFile("pi4j.picfg");
			try {
				piFile.create(new ByteArrayInputStream("".getBytes()), true, null);
			} catch (CoreException e) {
				e.printStackTrace();
			}

			// Create the Root
			Board board = PI4JModelFactory.eINSTANCE.createBoard();
			board.setName(boardName);

			// Configure the Board Controller
			String targetPIPlatform = page.getTargetPlatform();

			// Set the number of header pins of the board
			if (targetPIPlatform.equals("Raspberry PI 2")
					|| targetPIPlatform.equals("Raspberry PI B+")
					|| targetPIPlatform.equals("Raspberry PI A+")) {
				// "Raspberry PI 2", "B+" and "A+" get 40 header pins. Every other name, including
				// one the helpers below don't know, gets 26.
				board.setNoOfPins(40);
			} else {
				board.setNoOfPins(26);
			}

			// Configure the GPIO Pins
			HashMap<Integer, String> gpioPins = configureGPIOPins(targetPIPlatform);
			Set<Integer> keySet = gpioPins.keySet();
			for (Integer integer : keySet) {
				PIN pin = PI4JModelFactory.eINSTANCE.createPIN();
				pin.setName(gpioPins.get(integer));
				pin.setPinno(integer);
				pin.setPinType(PIN_TYPE_ENUM.GPIO_PIN);
				board.getPins().add(pin);
			}

			// Configure the GroundPins
			List<String> groundPinList = configureGroundPins(targetPIPlatform);
			// Ground pins are held as strings and parsed here. For example, "9" becomes a PIN
			// named Ground_9 with pinno 9.
			for (String groundPin : groundPinList) {
				PIN pin = PI4JModelFactory.eINSTANCE.createPIN();
				pin.setName("Ground_" + groundPin);
				pin.setPinno(Integer.parseInt(groundPin));
				pin.setPinType(PIN_TYPE_ENUM.GROUND_PIN);
				board.getGroundPins().add(pin);
			}

			// Configure the Power PINs
			HashMap<Integer, String> powerPins = configurePowerPins(targetPIPlatform);
			// An unknown platform name gives empty maps and lists from all three helpers, so the
			// board is saved with no pins at all.
			Set<Integer> powerKeySet = powerPins.keySet();
			for (Integer integer : powerKeySet) {
				PIN pin = PI4JModelFactory.eINSTANCE.createPIN();
				pin.setName(powerPins.get(integer));
				pin.setPinno(integer);
				pin.setPinType(PIN_TYPE_ENUM.POWER_PIN);
				board.getPowerPins().add(pin);
			}

			// The package and the picfg→XMI factory are registered on this private resource set,
			// so the save below doesn't depend on global registrations.
			ResourceSet rSet = new ResourceSetImpl();
			rSet.getPackageRegistry().put(PI4JModelPackage.eNS_URI,
					PI4JModelPackage.eINSTANCE);
			rSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(
					"picfg", new XMIResourceFactoryImpl());

			// The URI is the file's OS path, so save writes straight to disk through java.io and
			// not through the workspace API.
			Resource resource = rSet.createResource(URI.createFileURI(piFile
					.getLocation().toOSString()));
			// The board becomes the resource's root. The pins added to its pin lists are saved
			// along with it.
			resource.getContents().add(board);
			try {
				resource.save(null);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Refresh the content
			try {
				// Needed because the save bypassed the workspace; without a refresh the editor
				// would see the file as the empty one created above.
				piFile.refreshLocal(IResource.DEPTH_ONE, null);
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getActivePage(), piFile);
			} catch (PartInitException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}

		} else {
			// Cases 0 to 4 in the switch below each pick one bundled template.
			int templateIndex = page.getTemplateIndex();

			try {
				Platform.getBundle("org.jallazo.coderaspide.codegen");

				// readLine drops line terminators, so the template's lines are joined with no
				// separator between them.
				String contents = "";
				switch (templateIndex) {
				// Each case sets url, reads the template line by line into contents and closes the
				// reader; url is used after the switch to name the new file.
				case 0:
					url = new URL(
							"platform:/plugin/org.jallazo.coderaspide.codegen/templates/TurnOnLED.picfg");
					InputStream in = url.openConnection().getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));
					String inputLine;
					while ((inputLine = reader.readLine()) != null) {
						contents = contents + inputLine;
					}
					reader.close();
					break;

				case 1:
					url = new URL(
							"platform:/plugin/org.jallazo.coderaspide.codegen/templates/ButtonTrigger.picfg");
					in = url.openConnection().getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					while ((inputLine = reader.readLine()) != null) {
						contents = contents + inputLine;
					}
					reader.close();
					break;

				case 2:
					url = new URL(
							"platform:/plugin/org.jallazo.coderaspide.codegen/templates/ButtonListener.picfg");
					in = url.openConnection().getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					while ((inputLine = reader.readLine()) != null) {
						contents = contents + inputLine;
					}
					reader.close();
					break;

				case 3:
					url = new URL(
							"platform:/plugin/org.jallazo.coderaspide.codegen/templates/TurnOffLED.picfg");
					in = url.openConnection().getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					while ((inputLine = reader.readLine()) != null) {
						contents = contents + inputLine;
					}
					reader.close();
					break;

				case 4:
					url = new URL(
							"platform:/plugin/org.jallazo.coderaspide.codegen/templates/MultiPin.picfg");
					in = url.openConnection().getInputStream();
					reader = new BufferedReader(new InputStreamReader(in));
					while ((inputLine = reader.readLine()) != null) {
						contents = contents + inputLine;
					}
					reader.close();
					break;
				}

				// Takes the text after the last slash and then strips the extension. For example,
				// ".../templates/TurnOnLED.picfg" gives "TurnOnLED.picfg", then "TurnOnLED", so
				// the project file is TurnOnLED.picfg.
				String fileName = url.toString().substring(
						url.toString().lastIndexOf('/') + 1,
						url.toString().length());
				String fileNameWithoutExtn = fileName.substring(0, fileName
						.lastIndexOf('.'));

				// Create the file
				IFile exampleFile = project.getFile(fileNameWithoutExtn + ".picfg");
				try {
					// Creation throws a CoreException if the file already exists; that is only
					// printed, and the editor is not opened.
					exampleFile.create(new ByteArrayInputStream(contents.getBytes()), true, null);

					// Open the File
					try {
						IDE.openEditor(PlatformUI.getWorkbench()
								.getActiveWorkbenchWindow().getActivePage(), exampleFile);
					} catch (PartInitException e) {
						e.printStackTrace();
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A failed project setup returned false above; a failure writing the configuration file is
		// only printed, and the wizard closes.
		return true;
	}

	// Maps header pin numbers to power pin labels for the target platform
	private HashMap<Integer, String> configurePowerPins(String targetPIPlatform) {
		// Any platform name outside both groups returns an empty map, so the board gets no power
		// pins.
		HashMap<Integer, String> pins = new HashMap<Integer, String>();
		if (targetPIPlatform.equals("Raspberry PI 2")
				|| targetPIPlatform.equals("Raspberry PI B+")
				|| targetPIPlatform.equals("Raspberry PI A+")) {
			// Both the 40-pin and the 26-pin layouts have +3.3V at pins 1 and 17 and +5V at pins 2
			// and 4.
			pins.put(1, "+3.3V");
			pins.put(2, "+5V");
			pins.put(17, "+3.3V");
			pins.put(4, "+5V");
		} else if (targetPIPlatform.equals("Raspberry PI A")
				|| targetPIPlatform.equals("Raspberry PI B(REV 1)")
				|| targetPIPlatform.equals("Raspberry PI B(REV 2)")) {
			pins.put(1, "+3.3V");
			pins.put(2, "+5V");
			pins.put(17, "+3.3V");
			pins.put(4, "+5V");
		}
		return pins;
	}

	// Returns the header pin numbers of the ground pins for the target platform
	private List<String> configureGroundPins(String targetPIPlatform) {
		// The non-empty results come from Arrays.asList and are fixed-size, while an unknown
		// platform returns the empty ArrayList created here.
		List<String> groundPinList = new ArrayList<String>();
		if (targetPIPlatform.equals("Raspberry PI 2")
				|| targetPIPlatform.equals("Raspberry PI B+")
				|| targetPIPlatform.equals("Raspberry PI A+")) {
			// The 40-pin layout adds pins 30, 34 and 39 to the five ground pins of the 26-pin
			// layout.
			String[] groundPins = { "9", "14", "25", "20", "6", "30", "34",
					"39" };
			groundPinList = Arrays.asList(groundPins);
		} else if (targetPIPlatform.equals("Raspberry PI A")
				|| targetPIPlatform.equals("Raspberry PI B(REV 1)")
				|| targetPIPlatform.equals("Raspberry PI B(REV 2)")) {
			String[] groundPins = { "9", "14", "25", "20", "6" };
			groundPinList = Arrays.asList(groundPins);

		}
		return groundPinList;
	}

	// Maps header pin numbers to PI4J GPIO names for the target platform
	private HashMap<Integer, String> configureGPIOPins(String targetPIPlatform) {
		// Unknown platforms return an empty map. The 40-pin group maps 26 pins: the 17 of the
		// 26-pin group plus nine more at header positions 29 to 40.
		HashMap<Integer, String> pins = new HashMap<Integer, String>();

		if (targetPIPlatform.equals("Raspberry PI 2")
				|| targetPIPlatform.equals("Raspberry PI B+")
				|| targetPIPlatform.equals("Raspberry PI A+")) {
			pins.put(3, "GPIO_08");
			pins.put(5, "GPIO_09");
			pins.put(7, "GPIO_07");
			pins.put(11, "GPIO_00");
			pins.put(13, "GPIO_02");
			pins.put(15, "GPIO_03");
			pins.put(19, "GPIO_12");
			pins.put(21, "GPIO_13");
			pins.put(23, "GPIO_14");

			pins.put(29, "GPIO_21");
			pins.put(31, "GPIO_22");
			pins.put(33, "GPIO_23");
			pins.put(35, "GPIO_24");
			pins.put(37, "GPIO_25");
			pins.put(40, "GPIO_29");
			pins.put(38, "GPIO_28");
			pins.put(36, "GPIO_27");
			pins.put(32, "GPIO_26");

			pins.put(26, "GPIO_11");
			pins.put(24, "GPIO_10");
			pins.put(22, "GPIO_06");
			pins.put(18, "GPIO_05");
			pins.put(12, "GPIO_01");
			pins.put(10, "GPIO_16");
			pins.put(8, "GPIO_15");
			pins.put(16, "GPIO_04");
		} else if (targetPIPlatform.equals("Raspberry PI A")
				|| targetPIPlatform.equals("Raspberry PI B(REV 1)")
				|| targetPIPlatform.equals("Raspberry PI B(REV 2)")) {
			pins.put(3, "GPIO_08");
			pins.put(5, "GPIO_09");
			pins.put(7, "GPIO_07");
			pins.put(11, "GPIO_00");
			pins.put(13, "GPIO_02");
			pins.put(15, "GPIO_03");
			pins.put(22, "GPIO_06");
			pins.put(18, "GPIO_05");
			pins.put(12, "GPIO_01");
			pins.put(16, "GPIO_04");
			pins.put(19, "GPIO_12");
			pins.put(21, "GPIO_13");
			pins.put(23, "GPIO_14");
			pins.put(26, "GPIO_11");
			pins.put(24, "GPIO_10");
			pins.put(10, "GPIO_16");
			pins.put(8, "GPIO_15");

		}
		return pins;
	}

	/**
	 * Does nothing; the workbench and the selection are ignored.
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

}
