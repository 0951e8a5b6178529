/*
 * Drives the excursion menu, a three-row list whose rows start an excursion, end the current one,
 * or ask the navigator to show the last one. Starting goes through two forms in turn, a duration
 * form and then a phone form. Each form is rebuilt on every show and validated on OK before moving
 * on. Both field texts are kept until the MainController start request has read them, and are then
 * cleared; any other form command clears them and returns to the list. The controller later calls
 * onExcursionStarted or onExcursionEnded to confirm.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ExcursionView extends BaseScreen {

    /**
     * Root menu, and the screen that every help page and confirmation returns to.
     */
    public Commands excursionList;

    private ScreenHelper validator;

    /**
     * Forms are recreated on each show, so the identity checks in commandAction only match the
     * latest instance.
     */
    private ItemForm durationForm = null;

    private TextFieldItem durationField = null;

    private ItemForm phoneForm = null;

    private TextFieldItem phoneField = null;

    public ExcursionView(AppNavigator nav, String title, String helpTitle,
            String helpText) {

        super(nav, title, helpTitle, helpText);

        validator = new ScreenHelper();
        initUi();

    }

    private void initUi() {

        excursionList = new Commands("Excursión", List.IMPLICIT, Labels.SCREEN_STYLE);
        excursionList.append("Iniciar excursión", null, Labels.LIST_ITEM_STYLE);
        excursionList.append("Finalizar excursión", null, Labels.LIST_ITEM_STYLE);
        excursionList.append("Ver última excursión", null, Labels.LIST_ITEM_STYLE);



        excursionList.setCommandListener(this);
        excursionList.addCommand(Commands.defaultSelect);
        excursionList.addCommand(super.exitCommand);
        excursionList.addCommand(super.helpCommand);

    }

    /**
     * Acts only when the list exists and its getCurrentIndex is not -1.
     */
    public final void selectFirst() {
        if ((this.excursionList != null)
                && (excursionList.getCurrentIndex() != -1)) {
            excursionList.selectIndex(0); // select first element
        }
    }

    public final void showView() {
        super.navigator.show(this.excursionList);

    }

    public final Displayable getDisplayable() {
        return this.excursionList;
    }

    /**
     * Help on the list shows text for the selected row and returns. An ITEM action runs the
     * selected row's step, and a selection of -1 hits default and returns with no further
     * handling. Cases that break continue to the form checks and, when d is neither form, to the
     * base class handler.
     */
    public final void commandAction(Command c, Displayable d) {
        int id_row = 0;
        switch (c.getCommandType()) {
            case Command.HELP:
                if (c == super.helpCommand) {

                    id_row = excursionList.getSelectedIndex();
                    switch (id_row) {
                        case 0:
                            super.showTextScreen("Iniciar excursión", "Establezca el intervalo de tiempo en horas (3, 6 ó 12) que desea que transcurra del inicio al fin de la excursión.", excursionList);
                            break;
                        case 1:
                            super.showTextScreen("Finalizar excursión", "Interrumpa una excursión en cualquier momento. Una vez interrumpida, no podrá reanudarla, pero sí programar una nueva.", excursionList);
                            break;
                        case 2:
                            super.showTextScreen("Ver última excursión", "Visualice las excursiones almacenadas una vez hayan finalizado.", excursionList);
                            break;
                        default:
                            break;
                    }

                    return;
                }
                break;
            case Command.ITEM:
                id_row = excursionList.getSelectedIndex();
                switch (id_row) {
                    case 0:
                        showDurationForm();
                        break;
                    case 1:
                        stopExcursion();
                        break;
                    case 2:
                        super.navigator.onEvent(6, false);
                        break;
                    default:
                        return;
                }
                break;
        }
        // On OK a valid duration advances to the phone form, while an invalid one clears both
        // fields and shows an error that returns to the duration form. Any other command here,
        // such as back, goes to the list.
        if (d == durationForm) {
            if (c == super.okCommand) {
                String duration = durationField.getText();
                if (isValidDuration(duration)) {
                    showPhoneForm();
                } else {
                    clearFields();
                    super.navigator.showTextScreen(
                            "Error", "La duración de la excursión debe ser 3, 6" + " ó 12 horas.", durationForm);
                }
            } else {
                super.navigator.show(excursionList);
                clearFields();
            }
            return;
        }
        // Unlike the duration error, an invalid phone keeps the typed text; a valid one starts the
        // request.
        if (d == phoneForm) {
            if (c == super.okCommand) {
                String phone = phoneField.getText();
                if (ScreenHelper.isValidPhone(phone)) {
                    startExcursion();
                } else {
                    super.navigator.showTextScreen(
                            "Error", "Número de teléfono no válido, ha de tener 9" + " dígitos.", phoneForm);
                }
            } else {
                clearFields();
                super.navigator.show(excursionList);
            }
            return;
        }
        super.commandAction(c, d);
    }

    /**
     * Trims the text and accepts exactly 3, 6 or 12, so " 6" passes but "06" and "9" fail; the
     * field's two-character limit fits "12".
     */
    private static boolean isValidDuration(String s) {

        System.out.println("isDuracionValid |" + s + "|");
        if (s.trim().equals("3") || s.trim().equals("6") || s.trim().equals("12"))
        {
            System.out.println("isDuracionValid VALID");
        } else {
            System.out.println("isDuracionValid NOT VALID");
        }
        if (s.trim().equals("3") || s.trim().equals("6") || s.trim().equals("12")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Building a new form each time starts every attempt with an empty field.
     */
    private void showDurationForm() {
        durationForm = null;
        durationForm = new ItemForm("Iniciar excursión", Labels.FORM_STYLE);
        durationField = new TextFieldItem(
                "Duración de la excursión (3, 6 ó 12 horas)", "",
                2, TextField.NUMERIC, Labels.TEXT_FIELD_STYLE);
        durationForm.appendItem(durationField);
        durationForm.addCommand(super.okCommand);
        durationForm.addCommand(super.backCommand);
        durationForm.setCommandListener(this);
        super.navigator.show(durationForm);
    }

    /**
     * Maximum size 9 matches the nine-digit rule given in the error message.
     */
    private void showPhoneForm() {
        phoneForm = null;
        phoneForm = new ItemForm("Iniciar excursión", Labels.FORM_STYLE);
        phoneField = new TextFieldItem(
                "Número de teléfono del monitor", "", 9,
                TextField.PHONENUMBER,
                Labels.TEXT_FIELD_STYLE);
        phoneField.setConstraints(TextField.NUMERIC);
        phoneForm.appendItem(phoneField);
        phoneForm.addCommand(super.okCommand);
        phoneForm.addCommand(super.backCommand);
        phoneForm.setCommandListener(this);
        super.navigator.show(phoneForm);

    }

    private void clearFields() {
        if (durationField != null) {
            durationField.setText("");
        }
        if (phoneField != null) {
            phoneField.setText("");
        }
    }

    /**
     * Both texts are read before clearFields empties them; clearing first would send empty values.
     * The navigator must be a MainController, otherwise the cast throws ClassCastException.
     */
    private void startExcursion() {
        ((MainController) super.navigator).requestExcursionStart(
                5, 5,
                durationField.getText(), phoneField.getText());
        clearFields();
    }

    private void stopExcursion() {
        ((MainController) super.navigator).requestExcursionEnd(
                5,
                5);
    }

    /**
     * Clears the fields again and confirms with a text form that returns to the list.
     */
    public final void onExcursionStarted() {
        clearFields();
        super.navigator.showTextForm(
                "Excursión", "Excursión iniciada", excursionList);
    }

    public final void onExcursionEnded() {
        super.navigator.show(excursionList);
        super.navigator.showTextForm(
                "Excursión", "Excursión finalizada", excursionList);
    }
}
