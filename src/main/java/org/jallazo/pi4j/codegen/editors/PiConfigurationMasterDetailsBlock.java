/*
 * Builds the master side of a master/details form: a tree of the model resource, with PIN objects
 * filtered out, whose selection is forwarded to the managed form so the details part shows the
 * page registered for the selected object's class. Deletes and new children run as commands on one
 * editing domain's stack, and each stack change marks the editor dirty. A Generate Code action,
 * offered for a selected Board on the form toolbar and in the context menu, writes one Java file
 * per control of that board into the project's src folder. The resource must be passed through
 * createContent(IManagedForm, Resource) before the tree is built.
 */
package org.jallazo.pi4j.codegen.editors;

import PI4JModel.Board;
import PI4JModel.Control;
import PI4JModel.PIN;
import PI4JModel.impl.BoardImpl;
import PI4JModel.impl.ControlImpl;
import PI4JModel.impl.InputPINConfigurationImpl;
import PI4JModel.impl.MotorControlImpl;
import PI4JModel.impl.MultiPINConfigurationImpl;
import PI4JModel.impl.OutputPINConfigurationImpl;
import PI4JModel.impl.PINImpl;
import PI4JModel.impl.PinModeImpl;
import PI4JModel.impl.PinStateImpl;
import PI4JModel.impl.PulseTriggerImpl;
import PI4JModel.impl.SerialImpl;
import PI4JModel.impl.SetTriggerImpl;
import PI4JModel.impl.ShutDownOptionImpl;
import PI4JModel.impl.StepperMotorImpl;
import PI4JModel.impl.SyncTriggerImpl;
import PI4JModel.impl.WriteImpl;
import PI4JModel.provider.PI4JModelItemProviderAdapterFactory;
import PI4JModel.util.RaspberryPICodeGenerator;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.EventObject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CommandStackListener;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.action.CreateChildAction;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class PiConfigurationMasterDetailsBlock extends MasterDetailsBlock {
	private FormToolkit toolkit;
	/**
	 * Tree input. createMasterPart reads it, so it must be set before the inherited createContent
	 * builds the master part.
	 */
	private Resource resource;
	/**
	 * Shared by the tree providers and the editing domain, so tree labels and context-menu child
	 * descriptors come from the same item providers.
	 */
	private ComposedAdapterFactory adapterFactory;
	private EditingDomain editingDomain;
	private TreeViewer tViewer;
	/**
	 * Shared by the form toolbar and the context menu; it is enabled only while the first selected
	 * tree element is a Board.
	 */
	private Action generateAction;
	private PIConfigurationFormPage piConfigurationFormPage;
	private IFileEditorInput iEditorInput;
	private Action delete;

	public PiConfigurationMasterDetailsBlock(IFileEditorInput iEditorInput,
			PIConfigurationFormPage piConfigurationFormPage) {
		this.piConfigurationFormPage = piConfigurationFormPage;
		this.iEditorInput = iEditorInput;
	}

	@Override
	protected void createMasterPart(final IManagedForm managedForm,
			Composite parent) {
		toolkit = managedForm.getToolkit();

		Section section = toolkit.createSection(parent, ExpandableComposite.EXPANDED
				| ExpandableComposite.TITLE_BAR);
		section.setText("PI Configuration");
		Composite composite = toolkit.createComposite(section, SWT.NONE);
		toolkit.paintBordersFor(composite);
		section.setClient(composite);
		// The reflective factory, added last, supplies item providers for objects that neither the
		// resource factory nor the PI4J model factory covers.
		adapterFactory = new ComposedAdapterFactory();
		adapterFactory
				.addAdapterFactory(new ResourceItemProviderAdapterFactory());
		adapterFactory
				.addAdapterFactory(new PI4JModelItemProviderAdapterFactory());
		adapterFactory
				.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
		composite.setLayout(new GridLayout(1, false));

		editingDomain = new AdapterFactoryEditingDomain(adapterFactory,
				new BasicCommandStack());
		// A command run on the stack, such as adding a child, is an unsaved change.
		editingDomain.getCommandStack().addCommandStackListener(
				new CommandStackListener() {
					public void commandStackChanged(EventObject event) {
						piConfigurationFormPage.markEditorDirty();
					}
				});

		tViewer = new TreeViewer(composite);
		Tree tree = tViewer.getTree();
		tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				true, 1, 1));
		tViewer.setContentProvider(new AdapterFactoryContentProvider(
				adapterFactory));
		tViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
		// Uses the field set by createContent(IManagedForm, Resource); a call to the one-argument
		// createContent leaves it null at this point.
		tViewer.setInput(resource);
		// Opens the first three levels below the resource when the tree is first shown.
		tViewer.expandToLevel(3);

		// The section part gives fireSelectionChanged a form part to name as the source of the
		// selection.
		final SectionPart part = new SectionPart(section);
		managedForm.addPart(part);

		tViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection iStructuredSelection = (IStructuredSelection) event
						.getSelection();
				Object firstElement = iStructuredSelection
						.getFirstElement();
				// An empty selection gives a null first element, which is not a Board, so the
				// action is disabled.
				if (firstElement instanceof Board) {
					generateAction.setEnabled(true);
				} else {
					generateAction.setEnabled(false);
				}
				// The details part listens to the managed form and swaps in the page registered
				// for the selected object's class.
				managedForm.fireSelectionChanged(part,
						tViewer.getSelection());
			}
		});

		// Hides every PIN. JFace never asks a filtered element for its children, so anything below
		// a PIN is hidden too.
		tViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {
				if (element instanceof PIN) {
					return false;
				} else {
					return true;
				}
			}
		});

		// Publishes tree selections to the workbench site, so other workbench views can follow
		// what is selected in the tree.
		piConfigurationFormPage.getEditor().getSite()
				.setSelectionProvider(tViewer);
		makeActions();
		hookContextMenu();
	}

	private void makeActions() {
		// Acts only on the first selected element, and only if it is a Board. Each control's
		// generated source goes to src/<control name>.java in the project of the edited file; for
		// example, a control named Blink becomes src/Blink.java.
		generateAction = new Action("Generate Code") {
			@Override
			public void run() {
				ISelection selection = tViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection sSelection = (IStructuredSelection) selection;
					Object firstElement = sSelection
							.getFirstElement();
					if (firstElement instanceof Board) {
						Board board = (Board) firstElement;
						RaspberryPICodeGenerator codeGenerator = new RaspberryPICodeGenerator();
						EList<Control> controls = board.getControls();
						for (Control control : controls) {
							String content = codeGenerator.generate(control);
							IFile file = iEditorInput.getFile();
							IFolder folder = file.getProject().getFolder("src");
							IFile srcFile = folder.getFile(control.getName()
									+ ".java");
							try {
								// An existing file is deleted first because IFile.create refuses a
								// file that already exists; both calls pass force true.
								if (srcFile.exists()) {
									srcFile.delete(true, null);
								}
								// getBytes uses the platform default charset. If one control
								// fails, an error dialog is shown and the loop goes on with the
								// next control.
								srcFile.create(new ByteArrayInputStream(content
										.getBytes()), true, null);
							} catch (CoreException e) {
								e.printStackTrace();
								MessageDialog.openError(tViewer.getTree().getShell(),
										"Generate Code", e.getMessage());
							}
						}
					}
				}
			}
		};
		// Starts disabled; the tree selection listener turns it on when a Board is selected.
		generateAction.setEnabled(false);
		piConfigurationFormPage.getManagedForm().getForm().getToolBarManager()
				.add(generateAction);
		// update(true) forces the toolbar to be rebuilt so the new button appears.
		piConfigurationFormPage.getManagedForm().getForm().getToolBarManager()
				.update(true);

		// Deletes the first selected element through a DeleteCommand on the editing domain's
		// stack, so the stack listener also sees the change. A Board is never deleted.
		delete = new Action("Delete") {
			@Override
			public void run() {
				ISelection selection = tViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection iStructuredSelection = (IStructuredSelection) selection;
					Object firstElement = iStructuredSelection
							.getFirstElement();
					if (firstElement instanceof Board) {
						return;
					}
					// Assumes every tree element other than a Board is an EObject, as the model
					// content provider supplies.
					EObject eObject = (EObject) firstElement;
					Command command = DeleteCommand.create(editingDomain,eObject);
					editingDomain.getCommandStack().execute(command);
					 piConfigurationFormPage.markEditorDirty();
				}
			}
		};
		delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE));
	}

	private void hookContextMenu() {
		MenuManager mgr = new MenuManager();
		// The menu is emptied before each show and rebuilt by the listener from the current
		// selection.
		mgr.setRemoveAllWhenShown(true);
		mgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				// Each new-child descriptor for the first selected element, with no sibling given,
				// becomes a CreateChildAction run on the domain's command stack, and that stack
				// change marks the editor dirty.
				Collection<?> newChildDescriptors = editingDomain
						.getNewChildDescriptors(
								((IStructuredSelection) tViewer.getSelection())
										.getFirstElement(), null);
				for (Object object : newChildDescriptors) {
					CreateChildAction childAction = new CreateChildAction(
							editingDomain, tViewer.getSelection(), object);
					manager.add(childAction);
				}
				ISelection selection = tViewer.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection sSelection = (IStructuredSelection) selection;
					Object firstElement = sSelection
							.getFirstElement();
					// A Board gets Generate Code and any other element gets Delete, which matches
					// the Board check inside the delete action.
					if (firstElement instanceof Board) {
						manager.add(generateAction);
					} else {
						manager.add(delete);
					}
				}
			}
		});

		Menu contextMenu = mgr.createContextMenu(tViewer.getTree());
		tViewer.getTree().setMenu(contextMenu);
	}

	/**
	 * Left empty; the Generate Code toolbar button is added in makeActions instead.
	 */
	@Override
	protected void createToolBarActions(IManagedForm managedForm) {

	}

	@Override
	protected void registerPages(DetailsPart part) {
		// The details part picks a page by the selected object's runtime class, so the keys are
		// implementation classes. An object whose class is not listed here gets no page.
		part.registerPage(BoardImpl.class, new BoardDetailsPage(
				piConfigurationFormPage));
		part.registerPage(ControlImpl.class, new ControlDetailsPage(
				piConfigurationFormPage));
		part.registerPage(PINImpl.class, new PinDetailPage(
				piConfigurationFormPage));
		part.registerPage(PinStateImpl.class, new PinStateDetailsPage(
				piConfigurationFormPage));
		part.registerPage(OutputPINConfigurationImpl.class,
				new OutputPINConfigrationDetailPage(piConfigurationFormPage));
		part.registerPage(ShutDownOptionImpl.class, new ShutdownOptionDetailpage(
				piConfigurationFormPage));
		part.registerPage(PulseTriggerImpl.class, new PluseTriggerDetailPage(
				piConfigurationFormPage));
		part.registerPage(InputPINConfigurationImpl.class,
				new InputPINConfigurationDetailPage(piConfigurationFormPage));
		part.registerPage(SetTriggerImpl.class, new SetTriggerDetailPage(
				piConfigurationFormPage));
		part.registerPage(SyncTriggerImpl.class, new SyncTriggerDetailPage(
				piConfigurationFormPage));
		part.registerPage(MultiPINConfigurationImpl.class,
				new MultiPINConfigurationDetailPage(piConfigurationFormPage));
		part.registerPage(PinModeImpl.class, new PinModeDetailsPage(
				piConfigurationFormPage));
		part.registerPage(SerialImpl.class, new SerialDetailPage(
				piConfigurationFormPage));
		part.registerPage(WriteImpl.class, new WriteDetailPage(
				piConfigurationFormPage));
		part.registerPage(StepperMotorImpl.class, new StepperMotorDetailPage(
				piConfigurationFormPage));
		part.registerPage(MotorControlImpl.class, new MotorControlDetailPage(
				piConfigurationFormPage));
	}

	/**
	 * Stores the resource first because the inherited createContent calls createMasterPart, which
	 * hands the resource to the tree as input.
	 */
	public void createContent(IManagedForm managedForm, Resource resource) {
		this.resource = resource;
		createContent(managedForm);
	}
}
