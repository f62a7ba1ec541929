package com.allatra.libui.utils;

import android.text.TextUtils;

import com.allatra.commons.LibCommonsCore;
import com.allatra.commons.primitives.dateunit.DateUnit;
import com.allatra.commons.primitives.dateunit.DateUnitTypeAdapter;
import com.allatra.commons.utils.StorageUtils;
import com.allatra.libui.actions.Action;
import com.allatra.libui.actions.CallFunc;
import com.allatra.libui.actions.ElevateBy;
import com.allatra.libui.actions.Nop;
import com.allatra.libui.actions.Repeat;
import com.allatra.libui.actions.Spawn;
import com.allatra.libui.actions.SpriteSheet;
import com.allatra.libui.actions.counter.Count;
import com.allatra.libui.actions.interpolators.InterpolatorData;
import com.allatra.libui.actions.scale.ScaleBy;
import com.allatra.libui.actions.scale.ScaleTo;
import com.allatra.libui.commands.AddActionsCommand;
import com.allatra.libui.commands.AddCommand;
import com.allatra.libui.commands.AddToListCommand;
import com.allatra.libui.commands.ClearActionsInListCommand;
import com.allatra.libui.commands.ClearTextCommand;
import com.allatra.libui.commands.CloseScreenCommand;
import com.allatra.libui.commands.CommandType;
import com.allatra.libui.commands.CreateDrawerCommand;
import com.allatra.libui.commands.DatePickerCommand;
import com.allatra.libui.commands.DateToJSReaction;
import com.allatra.libui.commands.DateToReaction;
import com.allatra.libui.commands.DebugReaction;
import com.allatra.libui.commands.DelegateReaction;
import com.allatra.libui.commands.DirectCommand;
import com.allatra.libui.commands.DisableBackCommand;
import com.allatra.libui.commands.EnableBackCommand;
import com.allatra.libui.commands.GetTextCommand;
import com.allatra.libui.commands.HideLoaderCommand;
import com.allatra.libui.commands.Reaction;
import com.allatra.libui.commands.ShowLoaderCommand;
import com.allatra.libui.commands.ShowScreenCommand;
import com.allatra.libui.commands.SimpleReaction;
import com.allatra.libui.effects.Effect;
import com.allatra.libui.effects.RippleEffect;
import com.allatra.libui.uibuilder.ViewTypes;
import com.allatra.libui.views.background.Background;
import com.allatra.libui.views.background.ColorBackground;
import com.allatra.libui.views.checkbox.TextCheckBoxData;
import com.allatra.libui.views.deck.DeckData;
import com.allatra.libui.views.fab.FABData;
import com.allatra.libui.views.image.ImageData;
import com.allatra.libui.views.linearlayout.LinearData;
import com.allatra.libui.views.lottie.LottieData;
import com.allatra.libui.views.navigation.BottomNavData;
import com.allatra.libui.views.pager.PagerData;
import com.allatra.libui.views.recycler.RecyclerData;
import com.allatra.libui.views.tablayout.TabLayoutData;
import com.allatra.libui.views.text.EditTextData;
import com.allatra.libui.views.text.TextData;
import com.allatra.libui.views.video.VideoViewData;
import com.allatra.libui.views.view.DimensionUnit;
import com.allatra.libui.views.view.Shade;
import com.allatra.libui.views.view.ViewData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Reads the JSON JavaScript sends, and the files it names. Commands, reactions, actions, views,
 * effects and backgrounds are read as the class of their "type"; a type with no class reads as null
 * and is left out of lists. JSON that is not JSON is a file or asset name to read it from; files are
 * read on the io scheduler and delivered on the main thread.
 */
public class LibUIParser {
    private static final Map<String, Class<? extends DirectCommand>> COMMANDS = new HashMap<>();
    private static final Map<String, Class<? extends Reaction>> REACTIONS = new HashMap<>();
    /**
     * The action types (Action.ActionType) that have a class; the others read as null.
     */
    private static final Map<String, Class<? extends Action>> ACTIONS = new HashMap<>();
    private static final Map<String, Class<? extends ViewData>> VIEWS = new HashMap<>();
    private static final Map<String, Class<? extends Effect>> EFFECTS = new HashMap<>();
    private static final Map<String, Class<? extends Background>> BACKGROUNDS = new HashMap<>();

    static {
        COMMANDS.put(CommandType.CommandTypeShowScreen, ShowScreenCommand.class);
        COMMANDS.put(CommandType.CommandTypeCloseScreen, CloseScreenCommand.class);
        COMMANDS.put(CommandType.CommandTypeDatePicker, DatePickerCommand.class);
        COMMANDS.put(CommandType.CommandTypeGetText, GetTextCommand.class);
        COMMANDS.put(CommandType.CommandTypeShowLoader, ShowLoaderCommand.class);
        COMMANDS.put(CommandType.CommandTypeHideLoader, HideLoaderCommand.class);
        COMMANDS.put(CommandType.CommandTypeCreateDrawer, CreateDrawerCommand.class);
        COMMANDS.put(CommandType.CommandTypeAdd, AddCommand.class);
        COMMANDS.put(CommandType.CommandTypeAddActions, AddActionsCommand.class);
        COMMANDS.put(CommandType.CommandTypeEnableBack, EnableBackCommand.class);
        COMMANDS.put(CommandType.CommandTypeDisableBack, DisableBackCommand.class);
        COMMANDS.put(CommandType.ReactionTypeClearText, ClearTextCommand.class);
        COMMANDS.put(CommandType.CommandTypeAddToList, AddToListCommand.class);
        COMMANDS.put(CommandType.CommandTypeClearActionsInList, ClearActionsInListCommand.class);

        // Every command is also a reaction.
        for (Map.Entry<String, Class<? extends DirectCommand>> command : COMMANDS.entrySet()) {
            REACTIONS.put(command.getKey(), command.getValue().asSubclass(Reaction.class));
        }
        REACTIONS.put(CommandType.ReactionTypeSimple, SimpleReaction.class);
        REACTIONS.put(CommandType.ReactionTypeDateToJS, DateToJSReaction.class);
        REACTIONS.put(CommandType.ReactionTypeDateToView, DateToReaction.class);
        REACTIONS.put(CommandType.ReactionTypeDelegate, DelegateReaction.class);
        REACTIONS.put(CommandType.ReactionTypeDebug, DebugReaction.class);

        VIEWS.put(ViewTypes.VIEW, ViewData.class);
        VIEWS.put(ViewTypes.LINEAR, LinearData.class);
        VIEWS.put(ViewTypes.TEXT, TextData.class);
        VIEWS.put(ViewTypes.EDIT_TEXT, EditTextData.class);
        VIEWS.put(ViewTypes.TEXT_CHECK_BOX, TextCheckBoxData.class);
        VIEWS.put(ViewTypes.IMAGE, ImageData.class);
        VIEWS.put(ViewTypes.LOTTIE, LottieData.class);
        VIEWS.put(ViewTypes.FAB, FABData.class);
        VIEWS.put(ViewTypes.VIDEO, VideoViewData.class);
        VIEWS.put(ViewTypes.PAGER, PagerData.class);
        VIEWS.put(ViewTypes.TAB_LAYOUT, TabLayoutData.class);
        VIEWS.put(ViewTypes.BOTTOM_NAV, BottomNavData.class);
        VIEWS.put(ViewTypes.LIST, RecyclerData.class);
        VIEWS.put(ViewTypes.DECK, DeckData.class);
        VIEWS.put(ViewTypes.SCROLL, ViewData.class);
        VIEWS.put(ViewTypes.DATE_PICKER, ViewData.class);
        VIEWS.put(ViewTypes.SLIDER, ViewData.class);

        ACTIONS.put(Action.ActionType.ActionTypeElevateBy, ElevateBy.class);
        ACTIONS.put(Action.ActionType.ActionTypeRepeat, Repeat.class);
        ACTIONS.put(Action.ActionType.ActionTypeSpawn, Spawn.class);
        ACTIONS.put(Action.ActionType.ActionTypeSpriteSheetAnimation, SpriteSheet.class);
        ACTIONS.put(Action.ActionType.ActionTypeCallFunc, CallFunc.class);
        ACTIONS.put(Action.ActionType.ActionTypeNop, Nop.class);
        ACTIONS.put(Action.ActionType.ActionTypeCounter, Count.class);
        ACTIONS.put(Action.ActionType.ActionTypeScaleTo, ScaleTo.class);
        ACTIONS.put(Action.ActionType.ActionTypeScaleBy, ScaleBy.class);

        EFFECTS.put("ripple", RippleEffect.class);
        BACKGROUNDS.put("color", ColorBackground.class);
    }

    private static final List<Class<?>> BY_TYPE = Arrays.asList(DirectCommand.class, Reaction.class,
            Action.class, ViewData.class, Effect.class, Background.class);

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(DateUnit.class, new DateUnitTypeAdapter())
            .registerTypeAdapter(DimensionUnit.class, new DimensionUnitAdapter().nullSafe())
            .registerTypeAdapter(Shade.class, new ShadeAdapter().nullSafe())
            .registerTypeAdapter(TimeUnit.class, new TimeUnitAdapter().nullSafe())
            .registerTypeAdapter(InterpolatorData.class, new InterpolatorDataAdapter().nullSafe())
            .registerTypeAdapterFactory(new ByTypeFactory<>(DirectCommand.class, COMMANDS, null))
            .registerTypeAdapterFactory(new ByTypeFactory<>(Reaction.class, REACTIONS, null))
            .registerTypeAdapterFactory(new ByTypeFactory<>(Action.class, ACTIONS, null))
            .registerTypeAdapterFactory(new ByTypeFactory<>(ViewData.class, VIEWS, ViewTypes.VIEW))
            .registerTypeAdapterFactory(new ByTypeFactory<>(Effect.class, EFFECTS, null))
            .registerTypeAdapterFactory(new ByTypeFactory<>(Background.class, BACKGROUNDS, null))
            .registerTypeAdapterFactory(new NoNullsListFactory())
            .create();

    private static final Map<String, Map<String, String>> textCache = new ConcurrentHashMap<>();

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    /**
     * Commands as a JSON array, a single command, or an object holding "commands".
     */
    public static Observable<List<DirectCommand>> parseOrLoadModificationCommand(String source) {
        return parseOrLoad(source, new ArrayList<>(), json -> {
            JsonElement element = gson.fromJson(json, JsonElement.class);
            if (element.isJsonObject() && element.getAsJsonObject().has("commands")) {
                element = element.getAsJsonObject().get("commands");
            }
            return readList(element, new TypeToken<List<DirectCommand>>() {
            }.getType(), DirectCommand.class);
        });
    }

    /**
     * Views as a JSON array or a single view.
     */
    public static Observable<List<ViewData>> parseOrLoadViewData(String source) {
        return parseOrLoad(source, new ArrayList<>(), json -> readList(gson.fromJson(json, JsonElement.class),
                new TypeToken<List<ViewData>>() {
                }.getType(), ViewData.class));
    }

    /**
     * Named actions as a JSON object.
     */
    public static Observable<Map<String, Action>> parseOrLoadActions(String source) {
        return parseOrLoad(source, new HashMap<>(), json -> gson.fromJson(json, new TypeToken<Map<String, Action>>() {
        }.getType()));
    }

    /**
     * The texts of the locale: the JSON object (key to text) of "&lt;dir&gt;/&lt;locale&gt;.json"
     * in each directory that has one, later directories winning. Files are kept until
     * clearTextCache.
     */
    public static Observable<Map<String, String>> loadTextResources(String locale, List<String> directories) {
        return Observable.fromCallable(() -> {
            Map<String, String> texts = new HashMap<>();
            for (String directory : directories) {
                String path = directory + "/" + locale + ".json";
                Map<String, String> file = textCache.get(path);
                if (file == null) {
                    try {
                        file = StorageUtils.parseAsMap(loadString(path));
                    } catch (IOException | RuntimeException e) {
                        Timber.w("No texts in %s!", path);
                        continue;
                    }
                    textCache.put(path, file);
                }
                texts.putAll(file);
            }
            return texts;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The files of the image directories (folders, or asset folders), each by its name with and
     * without extension.
     */
    public static Observable<Map<String, String>> mapImageResources(List<String> directories) {
        return Observable.fromCallable(() -> {
            Map<String, String> images = new LinkedHashMap<>();
            for (String directory : directories) {
                for (String name : listFiles(directory)) {
                    String path = directory + "/" + name;
                    images.put(name, path);
                    int dot = name.lastIndexOf('.');
                    if (dot > 0) images.put(name.substring(0, dot), path);
                }
            }
            return images;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    public static void clearTextCache() {
        textCache.clear();
    }

    //***** PRIVATE *****//

    private static <T> Observable<T> parseOrLoad(String source, T empty, Func1<String, T> parse) {
        if (TextUtils.isEmpty(source)) {
            return Observable.just(empty);
        }
        if (StorageUtils.isJson(source)) {
            return Observable.fromCallable(() -> parse.call(source));
        }
        return Observable.fromCallable(() -> parse.call(loadString(source)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static <T> List<T> readList(JsonElement element, Type listType, Class<T> itemType) {
        if (element.isJsonArray()) {
            return gson.fromJson(element, listType);
        }
        List<T> list = new ArrayList<>();
        T item = gson.fromJson(element, itemType);
        if (item != null) list.add(item);
        return list;
    }

    /**
     * A file's text, or else an asset's (off the main thread).
     */
    private static String loadString(String path) throws IOException {
        File file = new File(path);
        if (file.isFile()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return StorageUtils.loadStringFromAssets(path);
    }

    private static List<String> listFiles(String directory) throws IOException {
        File folder = new File(directory);
        if (folder.isDirectory()) {
            List<String> names = new ArrayList<>();
            for (File file : Objects.requireNonNull(folder.listFiles())) {
                if (file.isFile()) names.add(file.getName());
            }
            Collections.sort(names);
            return names;
        }
        String[] assets = LibCommonsCore.getGlobalContext().getAssets().list(directory);
        return assets == null ? new ArrayList<>() : Arrays.asList(assets);
    }

    /**
     * Reads a base type as the class its "type" names (defaultType when it has none).
     */
    private static class ByTypeFactory<B> implements TypeAdapterFactory {
        private final Class<B> base;
        private final Map<String, ? extends Class<? extends B>> classes;
        private final String defaultType;

        ByTypeFactory(Class<B> base, Map<String, ? extends Class<? extends B>> classes, String defaultType) {
            this.base = base;
            this.classes = classes;
            this.defaultType = defaultType;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() != base) return null;
            TypeAdapterFactory self = this;
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return (TypeAdapter<T>) new TypeAdapter<B>() {
                @Override
                public void write(JsonWriter out, B value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    TypeAdapter<B> delegate = (TypeAdapter<B>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
                    delegate.write(out, value);
                }

                @Override
                public B read(JsonReader in) throws IOException {
                    JsonElement element = elements.read(in);
                    if (element == null || !element.isJsonObject()) return null;
                    JsonObject object = element.getAsJsonObject();
                    String type = object.has("type") && !object.get("type").isJsonNull()
                            ? object.get("type").getAsString() : defaultType;
                    Class<? extends B> cls = type == null ? null : classes.get(type);
                    if (cls == null) {
                        Timber.w("Unknown %s type %s, skipped.", base.getSimpleName(), type);
                        return null;
                    }
                    return gson.getDelegateAdapter(self, TypeToken.get(cls)).fromJsonTree(element);
                }
            };
        }
    }

    /**
     * Lists of the types read by "type" drop the items of unknown types.
     */
    private static class NoNullsListFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (!List.class.isAssignableFrom(typeToken.getRawType()) || !(typeToken.getType() instanceof ParameterizedType)) {
                return null;
            }
            Type item = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0];
            if (!BY_TYPE.contains(TypeToken.get(item).getRawType())) return null;
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    T list = delegate.read(in);
                    if (list != null) ((List<?>) list).removeIf(Objects::isNull);
                    return list;
                }
            };
        }
    }

    /**
     * "12dp", "50%", "auto"...; a bare number is a percent.
     */
    private static class DimensionUnitAdapter extends TypeAdapter<DimensionUnit> {
        @Override
        public void write(JsonWriter out, DimensionUnit value) throws IOException {
            out.value(value.size + value.type);
        }

        @Override
        public DimensionUnit read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return new DimensionUnit((float) in.nextDouble());
            }
            return new DimensionUnit(in.nextString().trim());
        }
    }

    /**
     * "#RRGGBB" or "#AARRGGBB", or the colour's int.
     */
    private static class ShadeAdapter extends TypeAdapter<Shade> {
        @Override
        public void write(JsonWriter out, Shade value) throws IOException {
            out.value(UIUtils.hexFromDec(value.getDec()));
        }

        @Override
        public Shade read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return new Shade((int) in.nextLong());
            }
            return new Shade(in.nextString().trim());
        }
    }

    /**
     * Seconds in JSON.
     */
    private static class TimeUnitAdapter extends TypeAdapter<TimeUnit> {
        @Override
        public void write(JsonWriter out, TimeUnit value) throws IOException {
            out.value(value.getMillis() / 1000.0);
        }

        @Override
        public TimeUnit read(JsonReader in) throws IOException {
            return new TimeUnit(Math.round(in.nextDouble() * 1000));
        }
    }

    /**
     * The interpolator's name, or an object with "type".
     */
    private static class InterpolatorDataAdapter extends TypeAdapter<InterpolatorData> {
        @Override
        public void write(JsonWriter out, InterpolatorData value) throws IOException {
            out.value(value.type);
        }

        @Override
        public InterpolatorData read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.STRING) {
                return new InterpolatorData(in.nextString());
            }
            String type = null;
            in.beginObject();
            while (in.hasNext()) {
                if (in.nextName().equals("type")) {
                    type = in.nextString();
                } else {
                    in.skipValue();
                }
            }
            in.endObject();
            return new InterpolatorData(type);
        }
    }
}
