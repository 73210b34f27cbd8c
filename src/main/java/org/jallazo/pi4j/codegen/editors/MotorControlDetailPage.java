/*
 * Edits one MotorControl model object inside a forms master/details editor. createContents builds
 * a titled section with four text fields and a read-only combo, and tags each widget through
 * setData("EAttribute") with the EMF feature it edits. selectionChanged makes the first selected
 * element the current MotorControl and pushes its delay, revolution, steps, time interval and
 * control literal into the widgets. Every edit then passes through modifyText, which reads the
 * feature tag from the widget, converts the text to that feature's type, writes it with eSet and
 * asks the owning PIConfigurationFormPage to mark the editor dirty. initialize must run before
 * createContents, and a selection must arrive before any edit.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.MOTOR_CONTROL_ENUM;
import PI4JModel.MotorControl;
import PI4JModel.PI4JModelPackage;

import java.util.List;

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

public class MotorControlDetailPage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private Text txtTimeinterval;
	private Text txtDelay;
	private Text txtRevolution;
	private Text txtSteps;
	/**
	 * Set only in selectionChanged; modifyText writes into it without a null check, so no edit may
	 * reach modifyText before a selection.
	 */
	private MotorControl motorcontrol;
	private Combo combo;
	private PIConfigurationFormPage piConfigurationFormPage;
	
	/**
	 * Leaves piConfigurationFormPage null, but modifyText calls markEditorDirty on it, so a page
	 * built this way must not receive modify events.
	 */
	public MotorControlDetailPage()
	{
		super();
	}

	public MotorControlDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {
		// Kept for createContents, which takes its FormToolkit from this form; calling
		// createContents before initialize would dereference a null form.
		this.managedForm = form;

	}

	@Override
	public void createContents(Composite parent) {
		
	FormToolkit toolkit = managedForm.getToolkit();
	parent.setLayout(new FillLayout());
		
		// The section fills the parent through FillLayout, and its client composite uses a
		// two-column grid, so each label takes column one and its editor column two.
		Section sctnMotorDetail = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnMotorDetail.setText("Motor Detail");
		
		// One verify listener instance is shared by all four text fields.
		InputVerifyListener verifyListener = new InputVerifyListener();
		
		Composite composite = toolkit.createComposite(sctnMotorDetail, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnMotorDetail.setClient(composite);
		composite.setLayout(new GridLayout(2, false));
		
		Label lblTimeInterval = new Label(composite, SWT.NONE);
		lblTimeInterval.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblTimeInterval, true, true);
		lblTimeInterval.setText("Time Interval");
		
		txtTimeinterval = new Text(composite, SWT.BORDER);
		
		// This placeholder text is set before the modify listener is added, so it fires no
		// modifyText; selectionChanged replaces it with the model's value.
		txtTimeinterval.setText("timeinterval");
		
		txtTimeinterval.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The "EAttribute" key links widget and model: modifyText reads this feature back to
		// decide how to convert the text and where to store it.
		txtTimeinterval.setData("EAttribute", PI4JModelPackage.eINSTANCE.getMotorControl_TimeInterval());
		txtTimeinterval.addVerifyListener(verifyListener);
		txtTimeinterval.addModifyListener(this);
		toolkit.adapt(txtTimeinterval, true, true);
		
		Label lblDelay = new Label(composite, SWT.NONE);
		lblDelay.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblDelay, true, true);
		lblDelay.setText("Delay");
		
		txtDelay = new Text(composite, SWT.BORDER);
		
		txtDelay.setText("delay");
		
		txtDelay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtDelay.setData("EAttribute", PI4JModelPackage.eINSTANCE.getMotorControl_Delay());
		txtDelay.addVerifyListener(verifyListener);
		txtDelay.addModifyListener(this);
		toolkit.adapt(txtDelay, true, true);
		
		Label lblRevolution = new Label(composite, SWT.NONE);
		lblRevolution.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblRevolution, true, true);
		lblRevolution.setText("Revoluation");
		
		txtRevolution = new Text(composite, SWT.BORDER);
		
		txtRevolution.setText("revolution");
		
		txtRevolution.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtRevolution.setData("EAttribute", PI4JModelPackage.eINSTANCE.getMotorControl_Revolution());
		txtRevolution.addVerifyListener(verifyListener);
		txtRevolution.addModifyListener(this);
		toolkit.adapt(txtRevolution, true, true);
		
		Label lblSteps = new Label(composite, SWT.NONE);
		toolkit.adapt(lblSteps, true, true);
		lblSteps.setText("Steps");
		
		txtSteps = new Text(composite, SWT.BORDER);
		
		txtSteps.setText("steps");
		
		txtSteps.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtSteps.setData("EAttribute", PI4JModelPackage.eINSTANCE.getMotorControl_Steps());
		txtSteps.addVerifyListener(verifyListener);
		txtSteps.addModifyListener(this);
		toolkit.adapt(txtSteps, true, true);
		
		
		Label lblControl = new Label(composite, SWT.NONE);
		toolkit.adapt(lblControl, true, true);
		lblControl.setText("Control");
		
		// READ_ONLY limits the choice to the literals added below, so whatever the user picks can
		// be looked up again through MOTOR_CONTROL_ENUM.get.
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// One item per literal, in the order of VALUES.
		List<MOTOR_CONTROL_ENUM> values = MOTOR_CONTROL_ENUM.VALUES;
		for (MOTOR_CONTROL_ENUM motor_CONTROL_ENUM : values) {
			combo.add(motor_CONTROL_ENUM.getLiteral());
		}
		combo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getMotorControl_Control());
		combo.addModifyListener(this);
		toolkit.adapt(combo);
		toolkit.paintBordersFor(combo);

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
	 * The first selected element must be a MotorControl. Every setText below fires modifyText,
	 * which writes the shown value back to the model unchanged, so just selecting an element leaves
	 * the editor clean.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		
		IStructuredSelection structuredSelection =(IStructuredSelection)selection;
		// An empty selection yields a null first element, which fails at the first getter below;
		// an element that is not a MotorControl fails this cast with ClassCastException.
		motorcontrol = (MotorControl)structuredSelection.getFirstElement();
				
		// The model number is shown as decimal text: a delay of 250 becomes "250", and at 0 both
		// branches give "0".
		if (motorcontrol.getDelay() != 0) 
		{
			txtDelay.setText(Integer.toString(motorcontrol.getDelay()));					
		}
		else
		{
			txtDelay.setText("0");
		}
		// A revolution of 0 (steps only) is shown as "0", like the other fields.
		if (motorcontrol.getRevolution() != 0) 
		{
			txtRevolution.setText(Integer.toString(motorcontrol.getRevolution()));
		}
		else
		{
			txtRevolution.setText("0");
		}
		if(motorcontrol.getSteps() != 0)
		{
			txtSteps.setText(Integer.toString(motorcontrol.getSteps()));
		}
		else	
		{
			txtSteps.setText("0");
		}
		if(motorcontrol.getTimeInterval() != 0)
		{
			txtTimeinterval.setText(Integer.toString(motorcontrol.getTimeInterval()));
		}
		else
		{
			txtTimeinterval.setText("0");
		}
		
		// The control literal selects the matching combo item; getControl() is dereferenced here,
		// so the model must hold a control value.
		combo.setText(motorcontrol.getControl().getLiteral());
		
		
		
		
		update();
		
		
		
		
	}

	@Override
	public void commit(boolean onSave) {
	

	}

	@Override
	public boolean isDirty() {
		// Always false; changes reach the editor through markEditorDirty in modifyText, not
		// through this part's dirty state.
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
	 * Integer features are parsed with Integer.parseInt. An empty field, for example after
	 * deleting every digit, leaves the number as it is.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		
		// Text widgets are converted by their feature's type, and the Combo goes through the enum
		// lookup.
		if(e.widget instanceof Text) 
		{
			Text text = (Text) e.widget;

			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text.getData("EAttribute");

			// Conversion keys on the EMF type name: for an "EInt" feature the text "250" is stored
			// as Integer 250, while parseInt throws NumberFormatException for text that is not a
			// decimal int, such as "-" alone or "3000000000".
			if (feature.getEType().getName().equals("EInt")) {
				if (!value.isEmpty()) {
					motorcontrol.eSet(feature, Integer.parseInt(value));
				}
			}else {
				// Features of any other type receive the raw string.
				motorcontrol.eSet(feature, value);
			}
		}
		else if (e.widget instanceof Combo) 
		{
			
			Combo combo = (Combo) e.widget;

			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo.getData("EAttribute");

				// The chosen literal is turned back into its enum constant with
				// MOTOR_CONTROL_ENUM.get before it is stored.
				if (feature.getEType().getName().equals("MOTOR_CONTROL_ENUM")) {
					motorcontrol.eSet(feature, MOTOR_CONTROL_ENUM.get(value));
				}else {
					motorcontrol.eSet(feature, value);
				}
			}

		}
			
			// Reached at the end of every modifyText, whichever widget fired it, including the
			// events raised by the setText calls in selectionChanged.
			piConfigurationFormPage.markEditorDirty();
	}

}
