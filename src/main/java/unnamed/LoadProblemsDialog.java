package unnamed;

public class LoadProblemsDialog {
}
