/*
 * Runs the given Callable on the io scheduler each time something subscribes, then hands its one
 * value and completion to the observer on the Android main thread. An exception from the callable
 * reaches the observer as an error, unless the subscription is already disposed.
 */
package net.call;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 一次网络请求: 订阅时在 io 线程执行, 结果在主线程发出
 */
public class AsyncCall<T> extends Observable<T> {

    private final Callable<T> call;

    public AsyncCall(Callable<T> call) {
        this.call = call;
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        // Each subscription builds a new inner Observable, so two subscribers run the callable
        // twice.
        Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) {
                try {
                    emitter.onNext(call.call());
                    emitter.onComplete();
                } catch (Exception e) {
                    // 订阅已取消(页面已关闭)时不再投递错误
                    emitter.tryOnError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
