/*
 * Edits one StepperMotor model object in the same detail-page pattern. createContents lays out a
 * "true"/"false" stop combo, a name field and a pin-count field, and tags each widget with the EMF
 * feature it edits. selectionChanged makes the first selected element the current StepperMotor and
 * fills the widgets, showing "steppermotor" for a null name and "4" for a zero pin count.
 * modifyText converts each edit by its feature type, writes it with eSet and marks the owning
 * editor dirty. initialize must precede createContents, and a selection must precede any edit.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.StepperMotor;

import org.jallazo.pi4j.listener.InputVerifyListener;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class StepperMotorDetailPage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private Text txtName;
	private Text txtNoofpins;
	/**
	 * Set in selectionChanged; modifyText writes into it with no null check.
	 */
	private StepperMotor steppermotor;
	private Combo combo;
	private PIConfigurationFormPage piConfigurationFormPage;
	
	/**
	 * Leaves piConfigurationFormPage null, which modifyText dereferences after each edit.
	 */
	public StepperMotorDetailPage() {
		super();

	}

	public StepperMotorDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}
	
	@Override
	public void initialize(IManagedForm form) {
		// Needed by createContents for its FormToolkit.
		this.managedForm = form;
		
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());
		
		Section sctnStepperMotor = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnStepperMotor.setText("Stepper Motor");
		
		InputVerifyListener verifylistener = new InputVerifyListener();
		
		Composite composite = toolkit.createComposite(sctnStepperMotor, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnStepperMotor.setClient(composite);
		composite.setLayout(new GridLayout(2, false));
		
		Label lblStop = new Label(composite, SWT.NONE);
		lblStop.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblStop.setText("Stop");
		toolkit.adapt(lblStop, true, true);
		
		// Created first, so the stop combo heads the two-column grid; its items are the strings
		// Boolean.toString yields.
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(new String[] {"true","false"});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		toolkit.adapt(combo);
		combo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getStepperMotor_Stop());
		combo.addModifyListener(this);
		toolkit.paintBordersFor(combo);
			
			Label lblName = new Label(composite, SWT.NONE);
			lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			toolkit.adapt(lblName, true, true);
			lblName.setText("Name");
			
			txtName = new Text(composite, SWT.BORDER);
			txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			// modifyText reads this tag back to pick the conversion and the feature passed to
			// eSet.
			txtName.setData("EAttribute", PI4JModelPackage.eINSTANCE.getStepperMotor_Name());
			txtName.addVerifyListener(verifylistener);
			txtName.addModifyListener(this);

			toolkit.adapt(txtName, true, true);
			
			Label lblNoOfPins = new Label(composite, SWT.NONE);
			lblNoOfPins.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			toolkit.adapt(lblNoOfPins, true, true);
			lblNoOfPins.setText("no of PINs");
			
			txtNoofpins = new Text(composite, SWT.BORDER);
			txtNoofpins.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtNoofpins.setData("EAttribute", PI4JModelPackage.eINSTANCE.getStepperMotor_NoOfPins());
			txtNoofpins.addVerifyListener(verifylistener);
			txtNoofpins.addModifyListener(this);

			toolkit.adapt(txtNoofpins, true, true);
	}

	@Override
	public void dispose() {
		

	}

	@Override
	public void setFocus() {
		

	}
	
	private void update()
	{
		
	}

	@Override
	public boolean setFormInput(Object input) {
		
		return false;
	}

	/**
	 * The first selected element must be a StepperMotor. Each setText fires modifyText, so
	 * selecting writes these values into the model; only a stored default marks the editor dirty.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		
		IStructuredSelection structuredSelection =(IStructuredSelection)selection;
		// An empty selection yields null and fails at getName; an element of another type fails
		// the cast with ClassCastException.
		steppermotor = (StepperMotor)structuredSelection.getFirstElement();
		
		// A null name is shown as "steppermotor", and the modify event raised by setText stores
		// that string in the model.
		if (steppermotor.getName() != null) 
		{
			txtName.setText(steppermotor.getName());
		}
		else
		{
			txtName.setText("steppermotor");
		}
		// A pin count of 0 is shown as "4", and the resulting modifyText writes 4 into the model,
		// so a motor loaded with 0 pins ends up with 4.
		if (steppermotor.getNoOfPins() != 0) 
		{
			txtNoofpins.setText(Integer.toString(steppermotor.getNoOfPins()));
		}
		else
		{
			txtNoofpins.setText("4");
		}
		
		// isStop false selects the "false" item.
		combo.setText(Boolean.toString(steppermotor.isStop()));

				
		update();
		
	}

	@Override
	public void commit(boolean onSave) {
		

	}

	@Override
	public boolean isDirty() {
		

		return false;
	}

	@Override
	public boolean isStale() {
		

		return false;
	}

	@Override
	public void refresh() {
		
		update();
	}

	/**
	 * An empty field such as a cleared pin count leaves the number as it is. The combo's
	 * "true"/"false" items map through Boolean.parseBoolean.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		
		if(e.widget instanceof Text) 
		{
			Text text = (Text) e.widget;

			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text.getData("EAttribute");

			// For an "EInt" feature, text "8" is stored as Integer 8; text that is not a decimal
			// int makes parseInt throw NumberFormatException.
			if (feature.getEType().getName().equals("EInt")) {
				if (!value.isEmpty()) {
					steppermotor.eSet(feature, Integer.parseInt(value));
				}
			}else {
				steppermotor.eSet(feature, value);
			}
		}
		
		else if (e.widget instanceof Combo) 
		{
			
			Combo combo = (Combo) e.widget;

			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo.getData("EAttribute");

				if (feature.getEType().getName().equals("EBoolean")) {
					steppermotor.eSet(feature, Boolean.parseBoolean(value));
				}else 
				{
					steppermotor.eSet(feature, value);
				}
			}
		}
		// Called after every handled modify event, including the ones selectionChanged triggers.
		piConfigurationFormPage.markEditorDirty();
	
		
	}

}
