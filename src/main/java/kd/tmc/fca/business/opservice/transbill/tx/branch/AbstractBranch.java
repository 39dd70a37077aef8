/*
 * Holds a wrapped Branch for subclasses, which implement invoke over bills and a scenes code.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

/**
 * 事务分支抽象实现
 */
public abstract class AbstractBranch<T, R> {
    protected Branch<T, R> branch;

    protected AbstractBranch(Branch<T, R> branch) {
        this.branch = branch;
    }

    protected abstract void invoke(T billList, String scenesCode);
}
