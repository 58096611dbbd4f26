package cl.calretro.stockcheck.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * @description
 * <p>
 *     Esta clase trabaja con las funciones en común usadas por diferentes clases en la aplicación.
 * </p>
 *
 */

public class U {

    //Contraseña por defecto

    public static final String DEFAULT_PASSWORD = "<DEFAULT_PASSWORD>";

    /**
     * <p>
     *     Método para entregar una referencia de fecha y hora basadas
     *     en la zona horaria del controlador de la aplicación.
     * </p>
     *
     * @return Referencia de fecha y hora.
     */

    public static String Timestamp() {
        //RequiresApi 26 and Below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches produce the 19-character "yyyy-MM-dd HH:mm:ss" form in local time.
            // IsNotSameHour, IsNotSameMonth and Year depend on this layout.
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now());
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * <p>
     *     Método para comprobar que \"timestamps\" no se registran en la misma hora.
     * </p>
     *
     * @param previous_timestamp : Reeferncia de fecha y hora anteriores.
     * @param current_timestamp : Reeferncia de fecha y hora actuales.
     * @return True or false.
     */

    public static boolean IsNotSameHour(String previous_timestamp, String current_timestamp){
        // Compares the first 13 characters ("yyyy-MM-dd HH"). Both arguments need at least that
        // length or substring throws.
        return !previous_timestamp.substring(0, 13).equals(current_timestamp.substring(0, 13));
    }

    /**
     * <p>
     *     Método para comprobar que \"timestamps\" no se registran en el mismo mes.
     * </p>
     *
     * @param previous_timestamp : Reeferncia de fecha y hora anteriores.
     * @param current_timestamp : Reeferncia de fecha y hora actuales.
     * @return True or false.
     */

    public static boolean IsNotSameMonth(String previous_timestamp, String current_timestamp){
        // Compares "yyyy-MM" (7 characters), so the same month in different years counts as
        // different.
        return !previous_timestamp.substring(0, 7).equals(current_timestamp.substring(0, 7));
    }

    /**
     * <p>
     *     Método para entregar la referencia del año actual.
     * </p>
     *
     * @return Referencia del año.
     */

    public static String Year(){
        return Timestamp().substring(0, 4);
    }

    /**
     * <p>
     *     Método para entregar una referencia de fecha completa al usuario.
     * </p>
     *
     * @return Referencia de fecha completa.
     */

    public static String CompleteDate(){
        String date;

        //RequiresApi 26 and Below
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The literal "de" is fixed Spanish. Day and month names come from the default locale.
            date = DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM 'de' yyyy").format(LocalDateTime.now());
        } else {
            date = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy", Locale.getDefault()).format(new Date());
        }

        // Capitalises the first letter, since the locale may give weekday names in lower case.
        return date.substring(0, 1).toUpperCase() + date.substring(1);
    }

    /**
     * <p>
     *     Método para convertir los DP a píxeles.
     * </p>
     *
     * @param context : Contexto de la aplicación.
     * @param dp : Cantidad de DP a convertir.
     * @return Píxeles.
     */

    public static int DpToPx(Context context, int dp){
        // Truncates rather than rounds: 10 dp at density 2.625 is 26.25, which becomes 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * <p>
     *     Método para ajustar el tamaño de un texto
     * </p>
     *
     * @param text : Clase de tipo CharSequence.
     * @param size : Tamaño requerido en DP.
     * @return Una clase SpannableString para poder ajustar el tamaño de letra al usuario.
     */

    public static SpannableString FixSize(CharSequence text, int size){
        SpannableString ss =  new SpannableString(text);
        // true makes size a dip value. The span covers the whole text.
        ss.setSpan(new AbsoluteSizeSpan(size, true),0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * <p>
     *     Método para ocultar el teclado, dentro del activity que lo requiere, en el widget asociado
     *     (EditText) a este, usado en los métodos HideKeyboardOnDone y ClearFocus.
     * </p>
     *
     * @param activity      : Clase o contexto en el que se usa este método.
     * @param edit_text     : Identificación en la vista del EditText.
     * @param parent_view_id: Identificación de la vista paternal.
     */

    public static void HideKeyboard(Activity activity, View edit_text, int parent_view_id){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(imm != null){
            // The view is used only for its window token.
            imm.hideSoftInputFromWindow(edit_text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Moves focus to the parent so the edited field loses it. The parent must be focusable for
        // this to take effect.
        activity.findViewById(parent_view_id).requestFocus();
    }

    /**
     * <p>
     *     Método para ocultar el teclado cuando el usuario ha completado el ingreso,
     *     presionando el botón Ok, en el widget asociado (EditText).
     * </p>
     *
     * @param activity : Clase o contexto en el que se usa este método.
     * @param text : Identificación en la vista del EditText.
     * @param parent_view_id: Identificación de la vista paternal.
     */

    public static void HideKeyboardOnDone(Activity activity, EditText text, int parent_view_id) {
        // Replaces any editor action listener already set on this field.
        text.setOnEditorActionListener((view, actionId, keyEvent) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                HideKeyboard(activity, text, parent_view_id);
            }
            // Returning false lets the default Done handling still run.
            return false;
        });
    }

    /**
     * <p>
     *     Método para ocultar el teclado y anular cualquier cursor sobre el EditText
     *     cuando el usuario ha apretado cualquier otra parte de la pantalla mientras el
     *     teclado está expuesto.
     * </p>
     *
     * @param event : Una clase de tipo MotionEvent resultante sobre la onda de dispatchTouchEvent.
     * @param activity : Lo mismo que en HideKeyboard o HideKeyboardOnDone.
     * @param parent_view_id : Lo mismo que en HideKeyboard o HideKeyboardOnDone.
     */

    public static void ClearFocus(MotionEvent event, Activity activity, int parent_view_id){
        // Acts only when the finger lifts, once per gesture.
        if(event.getAction() == MotionEvent.ACTION_UP){
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            View focusedView = activity.getCurrentFocus();

            // AutoCompleteTextView extends EditText, so product search fields are covered too.
            if(focusedView instanceof EditText){
                Rect outRect = new Rect();
                focusedView.getGlobalVisibleRect(outRect);

                if(!outRect.contains(x, y)){
                    focusedView.clearFocus();

                    boolean is_any_edit_text_pressed = false;

                    ArrayList<View> touchables = focusedView.getRootView().getTouchables();
                    for(View view : touchables){
                        if(!(view instanceof EditText)){
                            continue;
                        }

                        Rect edit_text_rect = new Rect();
                        view.getGlobalVisibleRect(edit_text_rect);

                        if(edit_text_rect.contains(x, y)){
                            is_any_edit_text_pressed = true;
                            break;
                        }
                    }

                    // The keyboard stays up when the tap lands on another EditText, so moving
                    // between fields does not make it flicker.
                    if(!is_any_edit_text_pressed) {
                        HideKeyboard(activity, focusedView, parent_view_id);
                    }
                }
            }
        }
    }

    /**
     * <p>
     *     Método para crear un diálogo de "cargado". (Plantilla en /res/layout)
     * </p>
     *
     * @param activity : Lo mismo que en HideKeyboard o HideKeyboardOnDone.
     * @return Una clase de tipo AlertDialog.
     */

    public static AlertDialog CreateLoadingDialog(Activity activity){
        View v = activity.getLayoutInflater().inflate(R.layout.dialog_loading, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancellable; the caller must dismiss it.
        builder.setCancelable(false)
                .setTitle(U.FixSize("Cargando…", 20))
                .setView(v);
        return builder.create();
    }

    /**
     * <p>
     *     Método que crea un cuadro de diálogo, con texto y un botón que entiende que el mensaje
     *     fue leído.
     * </p>
     *
     * @param activity : Lo mismo que en HideKeyboard o HideKeyboardOnDone.
     * @param message : Un mensaje de tipo CharSequence.
     * @return Una clase de tipo AlertDialog.
     */

    public static AlertDialog CreateMessageDialog(Activity activity, CharSequence message){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Not cancellable; only the button closes it.
        builder.setCancelable(false)
                .setMessage(U.FixSize(message, 18))
                .setPositiveButton(U.FixSize("ENTENDIDO", 18),(dialogInterface, i) -> {
                    dialogInterface.dismiss();
                });

        return builder.create();
    }

    /**
     * <p>
     *     Método que crea un cuadro de diálogo, que avisa de una opción para actualizar la versión
     *     de la aplicación en Google Play.
     * </p>
     *
     * @param activity : Lo mismo que en HideKeyboard o HideKeyboardOnDone.
     * @return Una clase de tipo AlertDialog.
     */

    public static AlertDialog CreateUpdateDialog(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setCancelable(false)
                .setMessage(U.FixSize(activity.getString(R.string.UD_Message), 18))
                .setPositiveButton(U.FixSize(activity.getString(R.string.ENTENDIDO), 18),(dialogInterface, i) -> {
                    String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    // Restricts the intent to the store app package. If that app is absent, no
                    // activity matches.
                    intent.setPackage("com.android.vending");
                    // Together these flags start the listing in a fresh task, and the current
                    // activity is finished right after.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    activity.startActivity(intent);
                    activity.finish();
                });

        return builder.create();
    }

    /**
     * <p>
     *     Método para obtener el identificador de la fuente de datos según el nombre de la zona.
     * </p>
     *
     * @param db_name : El nombre de la base de datos relativo al nombre de la ciudad.
     * @return El identificador de la fuente de datos.
     */

    public static String DataSource(String db_name){
        String data_source;

        // Names must match exactly, accents and case included. Any unlisted name falls to the
        // default.
        switch (db_name) {
            case "Chillán":
                data_source = "chillan";
                break;
            case "La Serena":
                data_source = "la-serena";
                break;
            case "Temuco":
                data_source = "temuco";
                break;
            case "Isla de Pascua":
                data_source = "isla-de-pascua";
                break;
            case "Illapel":
                data_source = "illapel";
                break;
            case "Valparaíso":
                data_source = "valparaiso";
                break;
            case "Concepción":
                data_source = "concepcion";
                break;
            case "Los Ángeles":
                data_source = "los-angeles";
                break;
            case "Metropolitana":
                data_source = "metropolitana";
                break;
            default:
                data_source = "maule";
                break;

        }

        return data_source;
    }

    /**
     * <p>
     *     Método para comprobar una serie de "cálculos" y conseguir la validez de un RUN.
     * <p/>
     *
     * @param run : El run a comprobar su validez.
     * @return : True or false.
     */

    public static boolean IsNotAValidRun(String run) {
        // Returns true when the RUN is invalid. Any input that fails the format checks also ends
        // up true.
        if (run.contains("-")) {
            // The limit -1 keeps trailing empty parts, so an input ending in "-" yields an empty
            // check character and fails the length test.
            String[] split = run.split("-", -1);

            String user_run = split[0];
            String verification = split[1];

            // The body must be 7 or 8 characters with no leading zero, and the check part a single
            // character.
            if(user_run.length() > 6 && user_run.length() < 9 && verification.length() == 1 && !user_run.startsWith("0")){
                //Reusing the method even if it's to verify a length between 7 and 8

                if(Pattern.compile("^\\d{7,8}$").matcher(user_run).find() && Pattern.compile("^[0-9Kk]$").matcher(verification).find()){
                    // Modulus 11. Weights 2..7 repeat starting from the rightmost digit. For body
                    // 12345678: 8·2+7·3+6·4+5·5+4·6+3·7+2·2+1·3 = 138, 138 % 11 = 6, 11−6 = 5, so
                    // the check is 5.
                    int multiplier = 2;
                    int addition = 0;

                    //Se recorre el RUN desde el último dígito hacia el primero
                    for (int i = user_run.length() - 1; i >= 0; i--){
                        int product = Integer.parseInt(user_run.substring(i, i + 1)) * multiplier;
                        addition += product;

                        if(multiplier < 7) multiplier++;
                        else multiplier = 2;
                    }

                    // The formula gives 1..11. The value 11 is written as "0" and 10 as "K"/"k",
                    // so both are mapped back before the comparison.
                    switch (verification) {
                        case "0":
                            verification = "11";
                            break;
                        case "K":
                        case "k":
                            verification = "10";
                            break;
                    }

                    return Integer.parseInt(verification) != 11 - (addition % 11);
                }
            }
        }

        return true;
    }

    /**
     * <p>
     *     Método para escribir la fecha en el formato AAAA-MM-DD.
     * </p>
     *
     * @param birthdate : Recién el usuario ha ingresado su fecha de nacimiento.
     * @return La birthdate en el formato AAAA-MM-DD.
     */

    public static String FormatBirthdate(String birthdate){
        // Expects "d-m-yyyy" with at least three parts, as IsNotAValidBirthdate accepts. Day 5 and
        // month 3 become "05" and "03", and the order turns into year-month-day.
        String[] split = birthdate.split("-");

        String day = split[0].length() < 2 ? "0" + split[0] : split[0];
        String month = split[1].length() < 2 ? "0" + split[1] : split[1];
        String year = split[2];

        return year + "-" + month + "-" + day;
    }

    /**
     * <p>
     *     Método para comprobar la validez de un birthdate
     * </p>
     *
     * @param birthdate : El birthdate a comprobar su validez.
     * @return :  True or false.
     */

    public static boolean IsNotAValidBirthdate(String birthdate){
        // Returns true when invalid. Day (1–31) and month (1–12) are checked separately from each
        // other.
        if(Pattern.compile("^\\d{1,2}-\\d{1,2}-\\d{4}$").matcher(birthdate).find()){
            String[] split = birthdate.split("-");

            int day = Integer.parseInt(split[0]);
            int month = Integer.parseInt(split[1]);
            int year = Integer.parseInt(split[2]);

            // With current year N, accepted years run from N−80 to N−15 inclusive.
            int current_year = Integer.parseInt(Year());

            //El año de nacimiento debe estar entre 80 y 15 años antes del año actual.

            if(year > current_year - 81 && year < current_year - 14 && month > 0 && month < 13 && day > 0 && day < 32){
               return false;
            }
        }

        return true;
    }

    public static String getFileToByte(Context context, Uri imgUri) {

        // Reads the whole image, a camera file or a gallery pick, into memory and returns it as
        // standard Base64.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try (InputStream in = context.getContentResolver().openInputStream(imgUri)) {
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) fileContent.write(buffer, 0, read);
                return Base64.getEncoder().encodeToString(fileContent.toByteArray());
            } catch (IOException e) {
                // A read failure is rethrown unchecked, so callers do not get "none" in that case.
                throw new IllegalStateException("could not read file " , e);
            }
        } else {
            // Below API 26 the file is never read.
            return  "none";
        }

    }


    public static Map<Integer,String> getTypeGas(int typeGas){
        Map<Integer, String> temp = new HashMap<>();
        Map<Integer,String> TypeGas = new HashMap<>();
        TypeGas.put(1, "Cilindro 15KG");
        TypeGas.put(2, "Cilindro 45KG");
        TypeGas.put(3, "Tanque");
        TypeGas.put(4, "Medidor");

       // Returns a one-entry map keyed by the input code. An unknown code maps to a null value.
       temp.put(typeGas, TypeGas.get(typeGas));
       return  temp;
    }
    public static String convertDateFormat (String date){

        // The input has no time zone part, so it is read in the default zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {

            // Text after the seconds is ignored by parse.
            Date simpleDate = fmt.parse(date);
            SimpleDateFormat fmtOut = new SimpleDateFormat("dd/MM/yyyy");
            return fmtOut.format(simpleDate);

        } catch (ParseException e) {
            e.printStackTrace();
            // Callers get null on unparseable input.
            return null;
        }


    }

}
