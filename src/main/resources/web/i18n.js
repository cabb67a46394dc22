// Textes de l'interface, communs aux deux pages ; une langue sans traduction retombe sur le français.
var I18N = {};
var lang = localStorage.getItem('wdm_lang') || 'fr';

function t(key) {
    var own = I18N[lang] || {};
    var fr = I18N.fr || {};
    return own[key] || fr[key] || key;
}

function applyTexts() {
    document.querySelectorAll('[data-i18n]').forEach(function (el) {
        el.textContent = t(el.getAttribute('data-i18n'));
    });
}
