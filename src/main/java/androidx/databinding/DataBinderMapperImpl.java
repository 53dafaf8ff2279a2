package androidx.databinding;

/**
 * The app's data-binding mapper, which DataBindingUtil creates by this name; the data-binding
 * build step generates it to join the app's own mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.solreno.wdt.DataBinderMapperImpl());
    }
}
