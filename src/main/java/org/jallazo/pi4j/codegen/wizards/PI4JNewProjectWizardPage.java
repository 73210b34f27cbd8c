/*
 * Builds and reads a wizard page that gathers the settings for a new Pi4J project: its name, where
 * it is created, the project type, the target board, and whether it starts empty or from one of
 * the listed templates. createControl lays the widgets out in a three-column grid. Listeners on
 * the name field, the default-location checkbox and the template radio button keep the error
 * message, page completeness and the enabled state of widgets in step with the input. The getters
 * read the widgets live, so they work only after createControl has run.
 */
package org.jallazo.pi4j.codegen.wizards;

import org.jallazo.pi4j.codegen.Activator;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class PI4JNewProjectWizardPage extends WizardPage {
	private Text txtProjectname;
	private Text txtLocation;
	private Button btnUsePredefinedConfiguration;
	private Combo cmbPreDefinedConfig;
	private Combo cmbProjectType;
	private Label lblThisProjectIs;
	private Combo cmbTargetPlatform;
	private Button btnBrowse;
	private Group grpTargetPlatform;
	private Button btnUseDefaultLocation;
	private Group grpInitializeTheProject;
	private Button btnCreateEmptyProject;

	/**
	 * Create the wizard.
	 */
	public PI4JNewProjectWizardPage() {
		super("wizardPage");
		// The page counts as complete before any control exists; once createControl sets the
		// default name, the name listener re-evaluates completeness.
		setPageComplete(true);
		setTitle("New PI4J Project");
		setDescription("Create a new PI4J Project");
	}

	/**
	 * Create contents of the wizard.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		setControl(container);
		// Three columns per row; the empty Labels created below fill unused cells so that the next
		// widget starts on a new row.
		container.setLayout(new GridLayout(3, false));
		
		Label lblProject = new Label(container, SWT.NONE);
		lblProject.setText("Project Name");
		
		txtProjectname = new Text(container, SWT.BORDER);
		txtProjectname.addModifyListener(new ModifyListener() {				
			public void modifyText(ModifyEvent e) {
				// An empty or otherwise invalid name, such as one holding a '/', is reported first.
				// The workspace lookup runs only for a valid name, so getProject is never handed an
				// empty string or a path.
				if (txtProjectname.getText().isEmpty() || !ResourcesPlugin.getWorkspace()
						.validateName(txtProjectname.getText(), IResource.PROJECT).isOK()) {
					setErrorMessage("Enter Valid Project Name.");
					setPageComplete(false);
				} else {
					if (ResourcesPlugin.getWorkspace().getRoot()
							.getProject(txtProjectname.getText()).exists()) {
						setErrorMessage("Entered Duplicate Project Name. Please Provide a Valid, Unique Project Name");
						
						setPageComplete(false);
					} else {
						// Passing null clears any earlier error, so the wizard can finish again
						// once a duplicate name is edited to a free one.
						setErrorMessage(null);
						setPageComplete(true);
					}
				}
			}
		});
		// The listener is already attached, so this default name is validated at once; if the
		// workspace already holds a project called "projectname", the page opens showing the
		// duplicate error and is incomplete.
		txtProjectname.setText("projectname");
		txtProjectname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(container, SWT.NONE);
		
		btnUseDefaultLocation = new Button(container, SWT.CHECK);
		// The checkbox starts checked to match txtLocation starting disabled, because the listener
		// runs only on user clicks.
		btnUseDefaultLocation.setSelection(true);
		btnUseDefaultLocation.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		btnUseDefaultLocation.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The location text is editable only while the default-location box is unchecked.
				if (btnUseDefaultLocation.getSelection())
					 txtLocation.setEnabled(false);
				else 
					txtLocation.setEnabled(true);
			}
		});
		btnUseDefaultLocation.setText("Use Default location");
		
		new Label(container, SWT.NONE);
		
		Label lblLocation = new Label(container, SWT.NONE);
		lblLocation.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblLocation.setText("Location");
		
		txtLocation = new Text(container, SWT.BORDER);
		txtLocation.setEnabled(false);
		txtLocation.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The default location is the path part of the Eclipse install location URL.
		txtLocation.setText(Platform.getInstallLocation().getURL().getPath());
		
		btnBrowse = new Button(container, SWT.NONE);
		btnBrowse.setText("...");		
		btnBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog opens on the active shell, and open() blocks until the user closes
				// it.
				DirectoryDialog directoryDialog = new DirectoryDialog(Display.getDefault().getActiveShell());				
				String fileSavingPath = directoryDialog.open();				
				// open() returns null when the dialog is cancelled
				if(fileSavingPath != null && !fileSavingPath.isEmpty())
					txtLocation.setText(fileSavingPath);
			}
		});	
		Label lblProjectType = new Label(container, SWT.NONE);
		lblProjectType.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));	
		lblProjectType.setText("Project Type");
	
		Activator.imageDescriptorFromPlugin("org.jallazo.coderaspide.codegen", "pin-diagrams/PI-2.png").createImage().dispose();
		
		cmbProjectType = new Combo(container, SWT.NONE);
		cmbProjectType.setItems(new String[] {"Java"});
		cmbProjectType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbProjectType.setText("Java");
		
		new Label(container, SWT.NONE);
		
		// The empty label in column one pushes this group into columns two and three.
		grpTargetPlatform = new Group(container, SWT.NONE);
		grpTargetPlatform.setText("Target Platform");
		grpTargetPlatform.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpTargetPlatform.setLayout(new GridLayout(2, false));
		
		lblThisProjectIs = new Label(grpTargetPlatform, SWT.NONE);
		lblThisProjectIs.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		lblThisProjectIs.setText("This Project is targeted to run on");
		
		cmbTargetPlatform = new Combo(grpTargetPlatform, SWT.NONE);
		cmbTargetPlatform.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// The combo is created with SWT.NONE, so it is editable, and the board getters return
		// whatever text is typed, even text that is not one of these entries.
		cmbTargetPlatform.setItems(new String[] {"Raspberry PI 2", "Raspberry PI B+", "Raspberry PI A", "Raspberry PI A+", "Raspberry PI B(REV 1)", "Raspberry PI B(REV 2)"});
		cmbTargetPlatform.setText("Raspberry PI 2");
		new Label(container, SWT.NONE);
		
		grpInitializeTheProject = new Group(container, SWT.NONE);
		grpInitializeTheProject.setText("Initialize the project configuration");
		grpInitializeTheProject.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));
		grpInitializeTheProject.setLayout(new GridLayout(2, false));
		
		btnCreateEmptyProject = new Button(grpInitializeTheProject, SWT.RADIO);
		// Radio buttons sharing a parent exclude each other, so the empty-project choice is the
		// starting state.
		btnCreateEmptyProject.setSelection(true);
		btnCreateEmptyProject.setText("Create an empty Pi4J project");
		new Label(grpInitializeTheProject, SWT.NONE);
		
		btnUsePredefinedConfiguration = new Button(grpInitializeTheProject, SWT.RADIO);
		btnUsePredefinedConfiguration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The template list becomes usable only after the template radio button is chosen.
				cmbPreDefinedConfig.setEnabled(true);
			}
		});
		btnUsePredefinedConfiguration.setText("Create Pi4J project using template");
		
		cmbPreDefinedConfig = new Combo(grpInitializeTheProject, SWT.NONE);
		cmbPreDefinedConfig.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cmbPreDefinedConfig.setItems(new String[] {"Turn On a LED", "Trigger Event on Button", "Listen to a Button", "Turn Off a LED", "MultiPurpose PIN"});
		// Disabled at first to match the empty-project default.
		cmbPreDefinedConfig.setEnabled(false);
		new Label(container, SWT.NONE);
	}
	/**
	 * Draws the whole source image into a new width by height image with antialiasing and
	 * high-quality interpolation, so 400x300 drawn into 200x150 is halved on each axis. It
	 * disposes the source image, so the caller must not reuse it and owns the returned image.
	 */
	private Image resize(Image image, int width, int height) {
	      Image scaled = new Image(Display.getDefault(), width, height);
	      GC gc = new GC(scaled);
	      gc.setAntialias(SWT.ON);
	      gc.setInterpolation(SWT.HIGH);
	      gc.drawImage(image, 0, 0, 
	         image.getBounds().width, image.getBounds().height, 
	         0, 0, width, height);
	      gc.dispose();
	      image.dispose();
	      return scaled;
	}
	public String getProjectName(){
		return txtProjectname.getText();
	}
	/**
	 * Reads the same combo as getTargetPlatform.
	 */
	public String getBoardName(){
		return cmbTargetPlatform.getText();
	}
	/**
	 * Returns the location text, the same value as getProjectLocation.
	 */
	public String getControlName(){
		return txtLocation.getText();
	}	
	/**
	 * Even when this is true, getTemplateIndex can still be -1 if no template was picked.
	 */
	public boolean useExampleTemplate() {
		return btnUsePredefinedConfiguration.getSelection();
	}
	/**
	 * Returns the template combo's selection index. The combo starts with no selection, so
	 * this is -1 until the user picks a template. Indexes follow the item order set at creation.
	 */
	public int getTemplateIndex(){
		return cmbPreDefinedConfig.getSelectionIndex();
		
	}
	/**
	 * When this is true, getProjectLocation still returns the text field, which holds the install
	 * path unless Browse changed it.
	 */
	public boolean createInWorkspace() {
		return btnUseDefaultLocation.getSelection();
	}
	public String getProjectLocation() {
		return txtLocation.getText();
	}
	public String getTargetPlatform(){
	   return cmbTargetPlatform.getText();
	}
}
