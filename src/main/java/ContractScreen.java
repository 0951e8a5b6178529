import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * ContractScreen specializes BaseScreen as the one displaying the service
 * contract.
 */
public final class ContractScreen extends BaseScreen {
  /**
   * The command to accept the contract.
   */
  private Command agreeCommand = new Command("Acepto", Command.OK, 21);

  /**
   * The command to deny the contract.
   */
  private Command denyCommand = new Command("Deniego", Command.CANCEL, 22);

  /**
   * The text display.
   */
  private TextScreen contractAlert = null;

  /**
   * Constructor for ContractScreen.
   */
  public ContractScreen(AppNavigator navigator, String title) {
    super(navigator, title);
    createContract();
  }

  /**
   * Internal method to create the alert with the contract text.
   */
  private void createContract() {
    // The same text is passed to the constructor and to setText, so both must be edited together.
    contractAlert = new TextScreen("Localízame", "Bienvenido a Localízame de Telered. Este servicio permite que las personas que usted elija conozcan su posición y que usted pueda conocer la posición de las personas que así lo deseen.\n"+
                                 "Usted sólo podrá ser localizado si ha concedido su autorización previa y en cualquier momento puede anular la autorización. Usted sólo podrá localizar a las personas que le hayan autorizado expresamente.\n" + 
                                 "Para que la aplicación funcione correctamente ha de estar dado de alta en el servicio y tener configurado correctamente el acceso WAP a e-mocion. Para ampliar esta información, visite www.localizame.telered.example\n" +
                                 "Con este servicio siempre podrá saber quién puede localizarle. Cada vez que Usted realice una búsqueda recibirá información con esta forma \"ANA está en SEVILLA en el Barrio de CENTRO cerca de PL ENCARNACION y AV CONSTITUCION,CP41004. Precisión +/- 250 mts.\"  \"ANA está cerca de las carreteras N-625 Km 17 en GRADEFES, LEON, CP24160, Precisión +/-2.6 Kms\".",
                                 null, Labels.DIALOG_STYLE);
    contractAlert.addCommand(agreeCommand);
    contractAlert.addCommand(denyCommand);
    contractAlert.setText("Bienvenido a Localízame de Telered. Este servicio permite que las personas que usted elija conozcan su posición y que usted pueda conocer la posición de las personas que así lo deseen.\n"+
                          "Usted sólo podrá ser localizado si ha concedido su autorización previa y en cualquier momento puede anular la autorización. Usted sólo podrá localizar a las personas que le hayan autorizado expresamente.\n" + 
                          "Para que la aplicación funcione correctamente ha de estar dado de alta en el servicio y tener configurado correctamente el acceso WAP a e-mocion. Para ampliar esta información, visite www.localizame.telered.example\n" +
                          "Con este servicio siempre podrá saber quién puede localizarle. Cada vez que Usted realice una búsqueda recibirá información con esta forma \"ANA está en SEVILLA en el Barrio de CENTRO cerca de PL ENCARNACION y AV CONSTITUCION,CP41004. Precisión +/- 250 mts.\"  \"ANA está cerca de las carreteras N-625 Km 17 en GRADEFES, LEON, CP24160, Precisión +/-2.6 Kms\".",
                          Labels.DIALOG_LABEL);
    contractAlert.setCommandListener(this);
  }

  /**
   * Makes the first element on the alert's text area active.
   */
  public void selectFirst() {
    if (contractAlert != null) {
      if (contractAlert.getCurrentIndex() != -1) {
        contractAlert.selectIndex(0);
      }
    }
  }

  /**
   * Handles the accept and deny commands; all others are ignored.
   */
  public void commandAction(Command cmd, Displayable d) {
    System.out.println(" Contrato commandAction ");
    if (cmd == agreeCommand) {
      // Accepting opens event 1, pushed on the history, and then records the acceptance.
      navigator.onEvent(1, true);
      ((MainController) navigator).acceptContract();
    } else if (cmd == denyCommand) {
      System.out.println(" Contrato commandAction cmd==deniegoCmd");
      // Denying ends the application at once, without asking.
      navigator.exit(false);
    }
  }

  /**
   * Just show the contract text.
   */
  public void showView() {
    navigator.show(contractAlert);
  }

  public Displayable getDisplayable () {
	  return contractAlert;
  }
}
