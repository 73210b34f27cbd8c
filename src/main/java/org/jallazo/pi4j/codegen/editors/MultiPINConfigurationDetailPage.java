/*
 * Edits one MultiPINConfiguration picked in the master list, through a name field and four combos,
 * each tagged with the model feature it edits. selectionChanged copies the picked configuration's
 * values into the widgets. Every widget change, from the user or from those copies, arrives in
 * modifyText, which chooses a conversion by the feature's type name, writes the value with eSet
 * and asks the owning form page to recheck its dirty state. The PIN combo lists the resource's
 * PINs that nothing references, plus the configuration's own PIN, found by two EMF Query passes.
 * initialize must run before createContents, and createContents before selectionChanged, because
 * the toolkit and the widgets come from those calls.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.MultiPINConfiguration;
import PI4JModel.PI4JModelPackage;
import PI4JModel.PIN;
import PI4JModel.PULL_SELECT_ENUM;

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

public class MultiPINConfigurationDetailPage implements IDetailsPage, ModifyListener {
	private IManagedForm managedForm;
	private Text txtName;
	private ComboViewer comboViewer;
	/**
	 * Set by selectionChanged and written by every modifyText call, so it must be assigned before
	 * any widget fires a Modify event.
	 */
	private MultiPINConfiguration multiPINConfiguration;
	/**
	 * Told after every edit so it can recompute the editor's dirty flag from the resource.
	 */
	private PIConfigurationFormPage piConfigurationFormPage;
	private Combo callbacktrigger;
	private Combo pinlistener;
	private Combo pullselect;

	/**
	 * Shows a PIN as its name and pin number joined by a colon, so a PIN named LED with pinno 12
	 * reads "LED:12". Any other element gets the default LabelProvider text.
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

	public MultiPINConfigurationDetailPage(
			PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
	}

	/**
	 * The stored form supplies the toolkit that createContents uses, so this must come first.
	 */
	public void initialize(IManagedForm form) {
		this.managedForm = form;

	}

	public void createContents(Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		parent.setLayout(new FillLayout());
		InputVerifyListener verifyListener = new InputVerifyListener();
		Section sctnMultiPinConfiguration = toolkit.createSection(parent,
				Section.TITLE_BAR | Section.EXPANDED);
		sctnMultiPinConfiguration.setText("Multi PIN Configuration Details");

		Composite composite = toolkit.createComposite(sctnMultiPinConfiguration,
				SWT.NONE);
		toolkit.paintBordersFor(composite);
		sctnMultiPinConfiguration.setClient(composite);
		// Two columns, so each row holds a right-aligned label and the control it names.
		composite.setLayout(new GridLayout(2, false));

		Label lblname = new Label(composite, SWT.NONE);
		lblname.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		toolkit.adapt(lblname, true, true);
		lblname.setText("Name");

		txtName = new Text(composite, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		// modifyText reads this same "EAttribute" key to learn which feature to set. A new widget
		// that calls addModifyListener(this) without this key would give modifyText a null
		// feature.
		txtName.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getMultiPINConfiguration_Name());
		txtName.addVerifyListener(verifyListener);
		txtName.addModifyListener(this);
		toolkit.adapt(txtName, true, true);

		Label lblCallbackTrigger = new Label(composite, SWT.NONE);
		lblCallbackTrigger.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		toolkit.adapt(lblCallbackTrigger, true, true);
		lblCallbackTrigger.setText("CallBack Trigger");

		// Read-only with only "true" and "false", so modifyText's Boolean.parseBoolean sees one of
		// these two texts, or an empty text before any item is chosen.
		callbacktrigger = new Combo(composite, SWT.NONE | SWT.READ_ONLY);
		callbacktrigger.setItems(new String[] { "true", "false" });

		callbacktrigger.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		toolkit.adapt(callbacktrigger);
		callbacktrigger.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getMultiPINConfiguration_CallBackTrigger());
		callbacktrigger.addModifyListener(this);
		toolkit.paintBordersFor(callbacktrigger);

		Label lblpinlistener = new Label(composite, SWT.NONE);
		lblpinlistener.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false,
				false, 1, 1));
		toolkit.adapt(lblpinlistener, true, true);
		lblpinlistener.setText("Pin Listener");

		pinlistener = new Combo(composite, SWT.NONE | SWT.READ_ONLY);
		pinlistener.setItems(new String[] { "true", "false" });
		pinlistener.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		pinlistener.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getMultiPINConfiguration_PinListener());
		pinlistener.addModifyListener(this);
		toolkit.adapt(pinlistener);
		toolkit.paintBordersFor(pinlistener);

		Label lblpullselect = new Label(composite, SWT.NONE);
		lblpullselect.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		toolkit.adapt(lblpullselect, true, true);
		lblpullselect.setText("Pull Select");

		pullselect = new Combo(composite, SWT.NONE | SWT.READ_ONLY);
		pullselect.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// Items follow the order of VALUES, and modifyText turns the chosen literal back into a
		// constant with PULL_SELECT_ENUM.get.
		List<PULL_SELECT_ENUM> values = PULL_SELECT_ENUM.VALUES;
		for (PULL_SELECT_ENUM pull_SELECT_ENUM : values) {
			pullselect.add(pull_SELECT_ENUM.getLiteral());
		}
		pullselect.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getMultiPINConfiguration_PullSelect());
		pullselect.addModifyListener(this);
		toolkit.adapt(pullselect);
		toolkit.paintBordersFor(pullselect);

		Label lblPin = new Label(composite, SWT.NONE);
		lblPin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		toolkit.adapt(lblPin, true, true);
		lblPin.setText("PIN");

		// The combo's items are label strings, so for this feature modifyText reads the viewer's
		// selection instead of the combo text.
		comboViewer = new ComboViewer(composite, SWT.NONE | SWT.READ_ONLY);
		Combo pinCombo = comboViewer.getCombo();
		// The type name of this feature is "PIN", which is how modifyText picks the
		// selection-based branch.
		pinCombo.setData("EAttribute", PI4JModelPackage.eINSTANCE
				.getMultiPINConfiguration_Pin());
		pinCombo.addModifyListener(this);
		pinCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1));
		toolkit.paintBordersFor(pinCombo);
		comboViewer.setLabelProvider(new ViewerLabelProvider());
		// With ArrayContentProvider, the list given to setInput in selectionChanged becomes the
		// combo's items, in list order.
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
	 * Only the first element of the selection is shown; a selection that isn't structured or has
	 * no MultiPINConfiguration first fails with a cast or null error. Setting each widget's text
	 * fires modifyText, which writes the value back; only a stored default marks the editor dirty.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		multiPINConfiguration = (MultiPINConfiguration) structuredSelection
				.getFirstElement();
		if (multiPINConfiguration.getName() != null) {
			txtName.setText(multiPINConfiguration.getName());
		} else {
			txtName.setText("MultiPIN");
		}

		// A read-only combo takes setText only when the text equals one of its items, and
		// Boolean.toString yields exactly "true" or "false".
		callbacktrigger.setText(Boolean.toString(multiPINConfiguration
				.isCallBackTrigger()));
		pinlistener.setText(Boolean.toString(multiPINConfiguration
				.isPinListener()));
		// The literal matches one of the items added from PULL_SELECT_ENUM.VALUES, so the combo
		// shows the stored value.
		pullselect
				.setText(multiPINConfiguration.getPullSelect().getLiteral());

		/**
		 * EMF Query: collect the PINs of the resource that are not yet
		 * referenced by any configuration
		 */

		FROM from = new FROM(multiPINConfiguration.eResource().getContents());
		// First pass: every object under the resource's contents whose type is PIN.
		WHERE where = new WHERE(new EObjectTypeRelationCondition(
				PI4JModelPackage.eINSTANCE.getPIN()));
		SELECT statement = new SELECT(from, where);
		IQueryResult queryResult = statement.execute();
		Set<? extends EObject> eObjects = queryResult.getEObjects();

		// A single FROM serves every per-PIN query in the loop below.
		FROM from1 = new FROM(multiPINConfiguration.eResource().getContents());
		List<PIN> usedPins = new ArrayList<PIN>();
		List<Object> availablePINS = new ArrayList<Object>();

		for (EObject eObject : eObjects) {
			// Matches any object under the resource that references this PIN, and a single match
			// is enough to count it as used. With three PINs, one referenced by this configuration
			// and one by another, only the third is offered before the next step.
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

		// The configuration's own PIN is referenced by the configuration, so the loop counted it
		// as used. Adding it back keeps the current choice in the list.
		if (multiPINConfiguration.getPin() != null) {
			availablePINS.add(multiPINConfiguration.getPin());
		}
		// Replaces the combo's items with the available PINs.
		comboViewer.setInput(availablePINS);

		if (multiPINConfiguration.getPin() != null) {
			// Shows the configuration's current PIN as chosen in the rebuilt list.
			comboViewer.setSelection(new StructuredSelection(
					multiPINConfiguration.getPin()));
			availablePINS.add(multiPINConfiguration.getPin());
		}
		update();

	}

	public void commit(boolean onSave) {

	}

	/**
	 * The form page keeps the dirty state through markEditorDirty, so this page reports false.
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

	/**
	 * Every change, including the programmatic ones from selectionChanged, ends in
	 * markEditorDirty, which flags the editor once the model has changed.
	 */
	public void modifyText(ModifyEvent e) {
		// Only txtName takes this branch. Features typed EInt go through Integer.parseInt, which
		// throws on text such as "" or "12a"; any other feature gets the raw string.
		if (e.widget instanceof Text) {
			Text text = (Text) e.widget;
			String value = text.getText();
			EStructuralFeature feature = (EStructuralFeature) text
					.getData("EAttribute");
			if (feature.getEType().getName().equals("EInt")) {
				multiPINConfiguration.eSet(feature, Integer.parseInt(value));
			} else {
				multiPINConfiguration.eSet(feature, value);
			}
		} else if (e.widget instanceof Combo) {
			// Covers the three value combos and the viewer's combo, telling them apart by the type
			// name of the feature stored under "EAttribute".
			Combo combo = (Combo) e.widget;
			String value = combo.getText();
			if (value != null) {
				EStructuralFeature feature = (EStructuralFeature) combo
						.getData("EAttribute");
				// parseBoolean returns true only for "true", ignoring case, so an empty text
				// stores false.
				if (feature.getEType().getName().equals("EBoolean")) {
					multiPINConfiguration.eSet(feature,
							Boolean.parseBoolean(value));
				} else if (feature.getEType().getName()
						.equals("PULL_SELECT_ENUM")) {
					// Maps the literal shown in pullselect back to its enum constant.
					multiPINConfiguration.eSet(feature,
							PULL_SELECT_ENUM.get(value));
				} else if (feature.getEType().getName().equals("PIN")) {

					// The combo text is a label such as "LED:12", which can't be stored, so the
					// PIN object comes from the viewer selection. With nothing selected, the model
					// keeps its old PIN.
					Object firstElement = ((IStructuredSelection) comboViewer
							.getSelection()).getFirstElement();
					if (firstElement != null) {
						multiPINConfiguration.eSet(feature, firstElement);
					}

				} else {
					multiPINConfiguration.eSet(feature, value);
				}
			}
		}
		piConfigurationFormPage.markEditorDirty();

	}
}
