package talnerio;

import java.awt.Desktop;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * 共通部品クラス.
 *
 */
public class MyUtil {

  private MyUtil() {

  }

  /**
   * JavaBeanオブジェクトをリフレクションを使って同じフィールド名の値をコピーする.<br />
   * コピー先にコピー元よりも多くのフィールドがあってもよい。<br />
   * もし、コピー先に前からの値が入っていた場合、
   * ソースがnullの場合はコピー先の値は変わらない。<br />
   * また、getterかsetterだけのフィールドはないものとして処理対象から外す。<br />
   * 
   * @param src コピー元Javabean
   * @param dest コピー先Javabean
   * @throws IntrospectionException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws InvocationTargetException
   */
  public static void copy(Object src, Object dest) throws IntrospectionException,
  IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    // The getters and setters come from src's class and are invoked on dest, so dest must be an
    // instance of that class.
    BeanInfo info = Introspector.getBeanInfo(src.getClass());

    for (PropertyDescriptor pd : info.getPropertyDescriptors()) {

      Method writer = null;
      Method reader = null;

      try {
        writer = pd.getWriteMethod();
        reader = pd.getReadMethod();
      } catch (Exception e) {
        // do nothing.
      }

      // Read-only and write-only properties are skipped, which also drops getClass.
      if (reader == null || writer == null) {
        // getter、setterが揃っていないものは無視
        continue;
      }

      Object value = reader.invoke(src);
      // Null source values are skipped, so dest keeps whatever it already held.
      if (value != null) {
        // nullではないものは埋め込む
        writer.invoke(dest, value);
      }
    }
  }

  /**
   * URLをシステムデフォルトのブラウザを使って開く.
   * 
   * @param url URL
   */
  public static void openBrowser(String url) {
    try {
      Desktop desktop = Desktop.getDesktop();
      desktop.browse(new URI(url));
    } catch (URISyntaxException | IOException | UnsupportedOperationException e) {
      // Failures, including a desktop that cannot browse, are only printed; the caller is not told
      // that the browser did not open.
      e.printStackTrace();
    }

  }
}
