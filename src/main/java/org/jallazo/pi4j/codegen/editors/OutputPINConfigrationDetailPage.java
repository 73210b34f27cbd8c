/*
 * Edits one OutputPINConfiguration through a name field and a PIN combo, each tagged with the
 * model feature it edits. selectionChanged loads the picked configuration, fills the combo with
 * the resource's unreferenced PINs plus the configuration's own PIN, and selects that PIN.
 * modifyText writes each widget change back with eSet and asks the form page to recompute the
 * dirty flag. initialize must run before createContents, and createContents before
 * selectionChanged.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.OutputPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jallazo.pi4j.listener.InputVerifyListener;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.query.conditions.eobjects.EObjectCondition;
import org.eclipse.emf.query.conditions.eobjects.EObjectTypeRelationCondition;
import org.eclipse.emf.query.conditions.eobjects.structuralfeatures.EObjectReferencerCondition;
import org.eclipse.emf.query.statements.FROM;
import org.eclipse.emf.query.statements.IQueryResult;
import org.eclipse.emf.query.statements.SELECT;
import org.eclipse.emf.query.statements.WHERE;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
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

public class OutputPINConfigrationDetailPage implements IDetailsPage,
		ModifyListener {
	private IManagedForm managedForm;
	private Text txtName;
	private ComboViewer comboViewer;
	/**
	 * Assigned on selection; modifyText writes into it, so it must be set before any widget
	 * changes.
	 */
	private OutputPINConfiguration outputPINConfiguration;

	private PIConfigurationFormPage piConfigurationFormPage;
	private Combo combo;

	/**
	 * Labels a PIN as name and pin number joined by a colon, for example "LED:12", and falls back
	 * to the default text for anything else.
	 */
	private static class ViewerLabelProvider extends LabelProvider {

		@Override
		public Image getImage(Object element) {
			return super.getImage(element);
		}

		@Override
		public String getText(Object element) {
			if (element instanceof PIN) {
				PIN pin = (PIN) element;
				return pin.getName() + ":" + pin.getPinno();
			}
			return super.getText(element);
		}
	}

	public OutputPINConfigrationDetailPage(
			PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	/**
	 * createContents takes its toolkit from this form, so this call must come first.
	 */
	public void initialize(IManagedForm form) {
		this.managedForm = form;

	}

	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());

		Section sctnOutputPinConfigration = toolkit.createSection(parent,
				Section.TITLE_BAR | Section.EXPANDED);
		sctnOutputPinConfigration.setText("Output PIN Configration Details");

		Composite composite = toolkit.createComposite(
				sctnOutputPinConfigration, SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnOutputPinConfigration.setClient(composite);
		composite.setLayout(new GridLayout(2, false));

		Label lblName = new Label(composite, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		toolkit.adapt(lblName, true, true);
		lblName.setText("Name");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		// modifyText looks up this "EAttribute" key to find the feature a widget edits.
		txtName.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getOutputPINConfiguration_Name());
		InputVerifyListener verifyListener = new InputVerifyListener();
		txtName.addVerifyListener(verifyListener);
		txtName.addModifyListener(this);
		toolkit.adapt(txtName, true, true);

		Label lblPIN = new Label(composite, SWT.NONE);
		lblPIN.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1,
				1));
		toolkit.adapt(lblPIN, true, true);
		lblPIN.setText("PIN");

		// Read-only, so the only values are the PINs supplied by selectionChanged.
		comboViewer = new ComboViewer(composite, SWT.NONE | SWT.READ_ONLY);
		combo = comboViewer.getCombo();
		// modifyText recognises this feature by its type name "PIN" and stores the selected
		// object, not the label text.
		combo.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getOutputPINConfiguration_Pin());
		combo.addModifyListener(this);
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		toolkit.paintBordersFor(combo);
		comboViewer.setLabelProvider(new ViewerLabelProvider());
		// The list passed to setInput becomes the combo's items, in list order.
		comboViewer.setContentProvider(ArrayContentProvider.getInstance());
	}

	public void dispose() {

	}

	public void setFocus() {

	}

	private void update() {

	}

	public boolean setFormInput(Object input) {
		return false;
	}

	/**
	 * Assumes a structured selection whose first element is an OutputPINConfiguration. Setting the
	 * text fires modifyText, which marks the editor dirty only if the model changes.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		outputPINConfiguration = (OutputPINConfiguration) structuredSelection
				.getFirstElement();
		if (outputPINConfiguration.getName() != null) {
			txtName.setText(outputPINConfiguration.getName());
		} else {
			// A missing name shows "OutputPIN", and the Modify event from setText then stores it
			// in the model.
			txtName.setText("OutputPIN");
		}

		// First query: every object of type PIN under the resource's contents.
		FROM from = new FROM(outputPINConfiguration.eResource().getContents());
		WHERE where = new WHERE(new EObjectTypeRelationCondition(
				PI4JModelPackage.eINSTANCE.getPIN()));
		SELECT statement = new SELECT(from, where);
		IQueryResult queryResult = statement.execute();
		Set<? extends EObject> eObjects = queryResult.getEObjects();

		FROM from1 = new FROM(outputPINConfiguration.eResource().getContents());
		List<PIN> usedPins = new ArrayList<PIN>();
		List<Object> availablePINS = new ArrayList<Object>();

		// PINs referenced by any configuration are used; the rest are offered
		for (EObject eObject : eObjects) {
			// Any object that references this PIN puts it in usedPins; a PIN with no referencer is
			// offered.
			EObjectCondition condition = new EObjectReferencerCondition(eObject);
			WHERE where1 = new WHERE(condition);
			SELECT statement1 = new SELECT(from1, where1);
			IQueryResult queryResult2 = statement1.execute();
			Set<? extends EObject> eObjects2 = queryResult2.getEObjects();
			Iterator<? extends EObject> iterator = eObjects2.iterator();
			if (iterator.hasNext()) {
				usedPins.add((PIN) eObject);
			} else {
				availablePINS.add(eObject);
			}
		}
		// The loop counted this PIN as used because this configuration references it. Adding it
		// back lets the combo show the current choice.
		if (outputPINConfiguration.getPin() != null) {
			availablePINS.add(outputPINConfiguration.getPin());
		}

		// Rebuilds the combo items from the available list on every selection.
		comboViewer.setInput(availablePINS);

		if (outputPINConfiguration.getPin() != null) {
			comboViewer.setSelection(new StructuredSelection(
					outputPINConfiguration.getPin()));
		}
		update();
	}

	public void commit(boolean onSave) {

	}

	/**
	 * Dirty state lives in the form page, updated through markEditorDirty.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isStale() {
		return false;
	}

	public void refresh() {
		update();

	}

	public void modifyText(ModifyEvent e) {
		// The text is stored as a plain string, with no numeric conversion.
		if (e.widget instanceof Text) {
			Text text = (Text) e.widget;
			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text
					.getData("EAttribute");
			outputPINConfiguration.eSet(feature, value);
		} else if (e.widget instanceof Combo) {
			Combo combo = (Combo) e.widget;
			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo
						.getData("EAttribute");
				// A PIN can't be rebuilt from its "name:pinno" label, so it is taken from the
				// viewer selection and left unchanged when nothing is selected.
				if (feature.getEType().getName().equals("PIN")) {

					Object firstElement = ((IStructuredSelection) comboViewer
							.getSelection()).getFirstElement();
					if (firstElement != null) {
						outputPINConfiguration.eSet(feature, firstElement);
					}

				} else {
					outputPINConfiguration.eSet(feature, value);
				}
			}
		}
		// Runs for every Modify event; the form page derives the flag from whether the resource
		// was modified.
		piConfigurationFormPage.markEditorDirty();

	}
}
