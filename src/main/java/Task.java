/**
 * Base class for objects kept in a global linked list and updated together.
 */
public abstract class Task {

    public static Task head;
    public Task next;

    public void onInput(int key) {
    }

    public void onAttach() {
    }

    public void update() {
    }

    /**
     * Prepends the task, so updateAll visits the most recently registered task first.
     */
    public static void register(Task task) {
        task.next = head;
        head = task;
    }

    public static void updateAll() {
        Task t = head;
        while (t != null) {
            t.update();
            t = t.next;
        }
    }
}
