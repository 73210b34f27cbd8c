/*
 * Supplies the details section for a Control: a name text field and a read-only true/false combo
 * for the shutdown flag. Each editing widget carries its EMF feature under the "EAttribute" key.
 * selectionChanged loads the selected Control into the widgets. modifyText converts the widget's
 * text according to the feature's type name, writes it with eSet, and calls markEditorDirty on the
 * owning form page. The managed form saved by initialize supplies the toolkit that createContents
 * uses, and control stays null until the first selectionChanged.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.Control;
import PI4JModel.PI4JModelPackage;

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

public class ControlDetailsPage implements IDetailsPage,ModifyListener{

	private IManagedForm managedForm;
	private Text txtControlname;
	private Combo combo;
	private PIConfigurationFormPage piConfigurationFormPage;
	/**
	 * The control being edited; modifyText writes into it, so no edit may arrive before
	 * selectionChanged has set it.
	 */
	private Control control;

	public ControlDetailsPage(PIConfigurationFormPage piConfigurationFormPage)
	{
		this.piConfigurationFormPage=piConfigurationFormPage;
	}

	@Override
	public void initialize(IManagedForm form) {

		managedForm = form;
	}

	@Override
	public void createContents(Composite parent) {

		FormToolkit toolkit=managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnControlDetails = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		sctnControlDetails.setText("Control Details");

		Composite composite=toolkit.createComposite(sctnControlDetails, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnControlDetails.setClient(composite);
		composite.setLayout(new GridLayout(2, false));


		Label lblControlName = new Label(composite, SWT.NONE);
		lblControlName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		toolkit.adapt(lblControlName, true, true);
		lblControlName.setText("Control Name");

		txtControlname = new Text(composite, SWT.BORDER);
		txtControlname.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,1, 1));
		txtControlname.setData("EAttribute",PI4JModelPackage.eINSTANCE.getControl_Name());
		// Only the name field gets a verify listener; the combo is read-only and offers fixed
		// items.
		InputVerifyListener verifyListener=new InputVerifyListener();
		txtControlname.addVerifyListener(verifyListener);
		txtControlname.addModifyListener(this);
		toolkit.adapt(txtControlname, true, true);

		Label lblShutdown = new Label(composite, SWT.NONE);
		lblShutdown.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,false, 1, 1));
		toolkit.adapt(lblShutdown, true, true);
		lblShutdown.setText("Shutdown");

		combo = new Combo(composite, SWT.READ_ONLY);
		// The items are exactly the strings Boolean.toString produces, so the setText in
		// selectionChanged finds a matching item in this read-only combo.
		combo.setItems(new String[] {"true", "false"});
		combo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		// modifyText converts this feature with Boolean.parseBoolean when its type is named
		// EBoolean, and otherwise stores the raw string.
		combo.setData("EAttribute",PI4JModelPackage.eINSTANCE.getControl_Shutdown());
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

	/**
	 * The body is empty, so refresh and the end of selectionChanged add no further work.
	 */
	private void update()
	{


	}
	@Override
	public boolean setFormInput(Object input) {
		// Returning false tells the managed form that the page did not act on the form input; the
		// Control comes only from selectionChanged.
		return false;

	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {

		IStructuredSelection structuredSelection=(IStructuredSelection) selection;
		// An empty selection yields null, and control.getName below then throws; a non-Control
		// element throws ClassCastException.
		control= (Control) structuredSelection.getFirstElement();
		// A missing name is shown as "gpiocontroller", and modifyText then stores that default.
		if (control.getName() != null) {
			// The name field already has this page as its modify listener, so this setText runs
			// modifyText, which stores the text and calls markEditorDirty.
			txtControlname.setText(control.getName());
		} else {
			txtControlname.setText("gpiocontroller");
		}
		combo.setText(Boolean.toString(control.isShutdown()));
		update();
		// The earlier registration is removed first, so that the page stays registered once.
		txtControlname.removeModifyListener(this);
		txtControlname.addModifyListener(this);

	}

	@Override
	public void commit(boolean onSave) {

	}

	@Override
	public boolean isDirty() {
		// The page always reports itself clean; changes are signalled only through
		// markEditorDirty.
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


	@Override
	public void modifyText(ModifyEvent e)
	{


		if(e.widget instanceof Text)
		{


			Text source=(Text) e.widget;
			String value=source.getText();
			EStructuralFeature feature=(EStructuralFeature) source.getData("EAttribute");

			if(feature.getEType().getName().equals("EInt"))
			{
				// Taken only when the feature's type is named EInt; text such as "" or "12a" makes
				// parseInt throw, and nothing is set.
				control.eSet(feature, Integer.parseInt(value));
			}
			else
			{
				control.eSet(feature, value);
			}
		}
		else if(e.widget instanceof Combo)
		{

			Combo combo=(Combo) e.widget;
			String text=combo.getText();
			if(text!=null)
			{

				EStructuralFeature feature=(EStructuralFeature) combo.getData("EAttribute");

				if(feature.getEType().getName().equals("EBoolean"))
				{

					// parseBoolean gives true only for "true", ignoring case; any other text,
					// including the empty text of a combo with nothing selected, gives false.
					control.eSet(feature, Boolean.parseBoolean(text));
				}
				else
				{
						// Any non-boolean feature receives the combo text unchanged.
						control.eSet(feature, text);

				}


			}

		}
		// Reached for both widget kinds; a value that selectionChanged writes back unchanged
		// leaves the editor clean.
		piConfigurationFormPage.markEditorDirty();

	}



}
