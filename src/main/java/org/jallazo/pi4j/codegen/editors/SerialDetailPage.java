/*
 * Edits one Serial model object in the same detail-page pattern. createContents lays out name,
 * port number and delay text fields plus a "true"/"false" combo, and tags each widget with the EMF
 * feature it edits. selectionChanged makes the first selected element the current Serial and fills
 * the widgets, showing "serial" for a null name. modifyText turns each edit into an eSet on that
 * Serial, parsing EInt text to an Integer and the combo text to a boolean, and then marks the
 * owning editor dirty. initialize must precede createContents, and a selection must precede any
 * edit.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.PI4JModelPackage;
import PI4JModel.Serial;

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

public class SerialDetailPage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private Text txtName;
	private Text txtPortno;
	private Text txtDelay;
	private Combo combo;
	/**
	 * Set in selectionChanged and written by modifyText, which assumes it is already set.
	 */
	private Serial serial;
	private PIConfigurationFormPage piConfigurationFormPage;
	
	
	/**
	 * Leaves piConfigurationFormPage null, and modifyText calls markEditorDirty on it, so a page
	 * that receives edits needs the one-argument constructor.
	 */
	public SerialDetailPage() {
		super();

	}

	public SerialDetailPage(PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {
		// createContents takes its FormToolkit from this form, so this call has to come first.
		this.managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {
		
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());
		
		// One instance is shared by the name field and the two numeric fields.
		InputVerifyListener verifyListener = new InputVerifyListener();
		
		Section sctnSerialDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnSerialDetails.setText("Serial Details");
		
		Composite composite = toolkit.createComposite(sctnSerialDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnSerialDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));
		
		Label lblName = new Label(composite, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblName, true, true);
		lblName.setText("Name");
		
		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// modifyText reads this feature back under the same "EAttribute" key to choose the
		// conversion and the target of eSet.
		txtName.setData("EAttribute", PI4JModelPackage.eINSTANCE.getSerial_Name());
		txtName.addVerifyListener(verifyListener);
		txtName.addModifyListener(this);

		toolkit.adapt(txtName, true, true);
		
		Label lblPortNo = new Label(composite, SWT.NONE);
		lblPortNo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblPortNo, true, true);
		lblPortNo.setText("Port No");
		
		txtPortno = new Text(composite, SWT.BORDER);
		txtPortno.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtPortno.setData("EAttribute", PI4JModelPackage.eINSTANCE.getSerial_PortNo());
		txtPortno.addVerifyListener(verifyListener);
		txtPortno.addModifyListener(this);
		toolkit.adapt(txtPortno, true, true);
		
		Label lblDelay = new Label(composite, SWT.NONE);
		lblDelay.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblDelay, true, true);
		lblDelay.setText("Delay");
		
		txtDelay = new Text(composite, SWT.BORDER);
		txtDelay.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		txtDelay.setData("EAttribute", PI4JModelPackage.eINSTANCE.getSerial_Delay());
		txtDelay.addVerifyListener(verifyListener);
		txtDelay.addModifyListener(this);
		toolkit.adapt(txtDelay, true, true);
		
		Label lblCom = new Label(composite, SWT.NONE);
		lblCom.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		toolkit.adapt(lblCom, true, true);
		lblCom.setText("Communicate Continous");
		
		combo = new Combo(composite, SWT.READ_ONLY);
		// The items are exactly what Boolean.toString produces, so selectionChanged can select
		// them with combo.setText and modifyText can parse them back.
		combo.setItems(new String[] {"true", "false"});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		combo.setData("EAttribute", PI4JModelPackage.eINSTANCE.getSerial_CommunicateContinous());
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
	
	private void update(){
		
	}

	@Override
	public boolean setFormInput(Object input) {
		
		return false;
	}

	/**
	 * The first selected element must be a Serial. Each setText here fires modifyText, so
	 * selecting an element writes these values back; only a stored default marks the editor dirty.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		
		IStructuredSelection structuredSelection = (IStructuredSelection)selection;
		// An empty selection gives a null element, which fails at the first getter; any other
		// element type fails this cast with ClassCastException.
		serial=(Serial)structuredSelection.getFirstElement();
		
			// A delay of 100 is shown as "100"; 0 is shown as "0" by either branch.
			if (serial.getDelay() != 0) 
			{
			txtDelay.setText(Integer.toString(serial.getDelay()));
			}
			else
			{
				txtDelay.setText("0");
			}
			if (serial.getPortNo() != 0) 
			{
				txtPortno.setText(Integer.toString(serial.getPortNo()));
			}
			else
			{
				txtPortno.setText("0");
			}
			// A null name is shown as "serial"; because setText fires modifyText, that string is
			// then stored as the model's name.
			if (serial.getName() != null) 
			{
				txtName.setText(serial.getName());
			}
			else
			{
				txtName.setText("serial");
			}
		
		
		// true is shown as "true" and false as "false", matching the two combo items.
		combo.setText(Boolean.toString(serial.isCommunicateContinous()));
		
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
	 * Integer fields go through Integer.parseInt; an emptied field leaves the number as it is.
	 * Non-integer features, such as the name, are stored as the raw string.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		
		if(e.widget instanceof Text) 
		{
			Text text = (Text) e.widget;

			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text.getData("EAttribute");

			// For an "EInt" feature, text such as "3" is stored as Integer 3; parseInt throws
			// NumberFormatException for text that is not a decimal int.
			if (feature.getEType().getName().equals("EInt")) {
				if (!value.isEmpty()) {
					serial.eSet(feature, Integer.parseInt(value));
				}
			}else {
				serial.eSet(feature, value);
			}
		}
		
		else if (e.widget instanceof Combo) 
		{
			
			Combo combo = (Combo) e.widget;

			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo.getData("EAttribute");

				// Boolean.parseBoolean gives true only for "true", ignoring case, so the item
				// "false" stores false.
				if (feature.getEType().getName().equals("EBoolean")) {
					serial.eSet(feature, Boolean.parseBoolean(value));
				}else 
				{
					serial.eSet(feature, value);
				}
			}
		}
		// Runs for every modify event from any widget of this page, including those fired by
		// selectionChanged.
		piConfigurationFormPage.markEditorDirty();
	
		
	}

}
