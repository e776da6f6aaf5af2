/*
 * Stand-in for the floating-view library's listener, which no registry reachable here serves:
 * a(...) is told when a head is removed, b() when the last one is gone.
 */
package jp.a.a.a.a;

public interface b_2 {
    void a(boolean isClosed, int remainingChatCount, int removedPos);

    void b();
}
